/*
 * Runs a background poll loop, only when plex mode is enabled, that applies cluster configuration
 * actions addressed to this node. Each pass sleeps for the configured interval, then reads every
 * pending action from persistence and skips those for other nodes. For this node it creates or
 * deletes job classes and initiators, updating the shared EBP maps of defined classes, running
 * threads and running initiators, then deletes the action record. The loop ends on a STOP or
 * STOPPING state, once the stop deadline passes, or on interrupt.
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

import jersey.repackaged.com.google.common.base.Objects;

public class InitiatorEBPPlexConfigPoll extends Initiator
{
	private JobClassService jobClassService = new JobClassServiceImpl();
	private JobInitiatorService jobInitiatorService = new JobInitiatorServiceImpl();

	public InitiatorEBPPlexConfigPoll()
	{
		super("CONFIG");
	}
	
	
	
	public static InitiatorEBPPlexConfigPoll getEBPPlexConfigPoll()
	{
		return new InitiatorEBPPlexConfigPoll();
	}
	
	
	
	
	public void run()
	{
		if (!EBPConfig.isEBPPlexEnabled())
			return;
		
		do
		{
			try
			{
				// The sleep comes before the read, so the first actions are picked up one full
				// interval after start.
				Thread.sleep(EBPConfig.getEbpPlexConfigPollInterval());
				JobPersistenceDB instance = JobPersistenceDB.getInstance();
				
				List<EBPPlexConfigActionDTO> configActions = instance.getAllEBPPlexConfigActions();
				
				for (EBPPlexConfigActionDTO dto : configActions)
				{
					// Actions for other nodes stay in the table untouched, and Objects.equal
					// tolerates a null nodeId without throwing.
					if (Objects.equal(dto.nodeId, EBPConfig.getNodeID()))
					{
						if (dto.action == EBPPlexConfigActionDTO.Action.CREATE_CLASS)
						{
							// An existing stored class for this node is reloaded, forced to type
							// JCL and saved. Otherwise a new JCL class with zero limits is
							// created. Either way it replaces any registered class with the same
							// name.
							JobClassPersistenceDTO existingJobClass = jobClassService.getJobClass(dto.actionID, EBPConfig.getNodeID());
							if (existingJobClass != null)
							{
								JobClass jc = new JobClass(existingJobClass);
								jc.setJobType("JCL");
								jc.save();
								EBP.definedJobClasses.put(jc.getClassName(), jc);
							}
							else
							{
								JobClass jc = new JobClass(dto.actionID, "JCL");
								jc.save();
								EBP.definedJobClasses.put(jc.getClassName(), jc);
							}
						}
						if (dto.action == EBPPlexConfigActionDTO.Action.CREATE_INITIATOR)
						{
							// A pending initiator found in persistence is reset to INITIALIZED
							// before saving; otherwise a fresh one is built from the action id.
							JobInitiatorDTO existingInitiator = jobInitiatorService.getPendingInitiator(dto.actionID, EBPConfig.getNodeID());
							Initiator anInitiator = null;
							if (existingInitiator != null)
							{
								anInitiator = new Initiator(existingInitiator);
								anInitiator.saveState(State.INITIALIZED);
								anInitiator.save();
							}
							else
							{
								anInitiator = new Initiator(dto.actionID);
								anInitiator.save();
							}
							// A node that is quiesced quiesces the new initiator before its thread
							// starts.
							if (EBP.IsQuiesced)
								anInitiator.quiesce();

							Thread th = new Thread(anInitiator);
							EBP.runningThreads.put(anInitiator.getInitiatorId(), th);
							th.start();
							EBP.runningInitiators.put(anInitiator.getInitiatorId(), anInitiator);
						}
						if (dto.action == EBPPlexConfigActionDTO.Action.DELETE_CLASS)
						{
							EBP.undefineJobClass(dto.actionID);
						}
						if (dto.action == EBPPlexConfigActionDTO.Action.DELETE_INITIATOR)
						{
							try
							{
								// A non-numeric actionID makes parseInt throw, and the catch below
								// swallows it, so nothing is removed but the action is still
								// deleted. With no running initiators, the parse at the remove
								// call is where it throws.
								for (Initiator anInitiator : EBP.runningInitiators.values())
								{
									if (anInitiator.getInitiatorId().equals(Integer.parseInt(dto.actionID)))
									{
										EBP.suspendExecution(anInitiator);
										anInitiator.nowRemoved();
									}
								}
								// The remove runs after the loop so the map is not changed while
								// its values are being iterated.
								EBP.runningInitiators.remove(Integer.parseInt(dto.actionID));
							}
							catch (Exception e)
							{
								
							}
						}
						
						// Reached only if handling did not throw past the inner catch; otherwise
						// the outer catch skips this and the rest of the pass, and the action is
						// retried next poll.
						instance.deleteEBPPlexConfigAction(dto.id);
					}
				}
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag before leaving so the caller can still see it.
				Thread.currentThread().interrupt();
				break;
			}
			catch (Exception e)
			{
				// Any other failure is only logged, and the loop carries on if its conditions
				// still hold.
				EBP.log(false, "HCI001E", new Object[] {"Initiator node health check encountered an issue " + e.getMessage()});
			}
		} while (initState != State.STOP &&
				initState != State.STOPPING &&
				initStopAt.after(new Date()) &&
				!Thread.currentThread().isInterrupted());
		
		EBP.log(false, "HCI001E", new Object[] {"Initiator config check thread stopped."});
	}
}
