/*
 * Keeps this node's row in the node table current while plex mode is enabled. A loop writes the
 * node as ACTIVE with its build version and time every five minutes, creating the row on the first
 * pass if needed. Each pass also marks nodes that have not reported recently as inactive. stopNode
 * and pleaseStop mark the node INACTIVE; stopNode also releases node resources and sends the local
 * app server its shutdown command. save and nowRemoved are overridden so this initiator is never
 * persisted or removed.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceDB;

import java.io.PrintStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class InitiatorNodeHealth extends Initiator
{
	private InitiatorNodeHealth()
	{
		// The stop deadline is five years ahead, so in practice state changes or interrupts end
		// the loop. The constructor is private; instances come from getInitiatorNodeHealth.
		super ("NodeHealth", new Date(), getNextYear());
		initState = State.CLEANING;
	}
	
	private static Date getNextYear()
	{
		Calendar cal = Calendar.getInstance();
	    // Returns the current time plus five years.
	    cal.add(Calendar.YEAR, 5);
		
	    return cal.getTime();
	}
	
	public static InitiatorNodeHealth getInitiatorNodeHealth()
	{
		return new InitiatorNodeHealth();
	}
	
	
	
	public void run()
	{
		if (!EBPConfig.isEBPPlexEnabled())
			return;
		
		do
		{
			try
			{
				// Report node health once every five minutes.
				
				updateNodeHealth();
				// Updating before sleeping means the node reports as soon as the thread starts.
				Thread.sleep(5 * 60 * 1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
			catch (Exception e)
			{
				EBP.log(false, "HCI001E", new Object[] {"Initiator node health check encountered an issue " + e.getMessage()});
			}
		} while (initState != State.STOP &&
				initState != State.STOPPING &&
				initStopAt.after(new Date()) &&
				!Thread.currentThread().isInterrupted());
		
		EBP.log(false, "HCI001E", new Object[] {"Initiator node health check thread stopped."});
	}
	
	
	/**
	 * Becomes true only after the first existence check and create or update succeed; if those
	 * throw, the next pass checks again.
	 */
	private boolean hasCheckedIfNodeIdExists = false;
	
	private synchronized void updateNodeHealth()
	{
		if (EBPConfig.isEBPPlexEnabled())
		{
	    	JobPersistenceDB persistence = JobPersistenceDB.getInstance();

	    	if (hasCheckedIfNodeIdExists)
	    	{
	    		persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "ACTIVE", new Date());
	    	}
	    	else
	    	{
	    		// First pass: create the node record if it doesn't exist yet
	    		if (persistence.doesNodeExist(EBPConfig.getNodeID()))
	    			persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "ACTIVE", new Date());
	    		else
	    			persistence.createEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), new Date(), "ACTIVE");
	    		// Later passes skip doesNodeExist and only update the row.
	    		hasCheckedIfNodeIdExists = true;
	    	}
	    	
	    	// Flag up NODEs that haven't reported in for a while
	    	persistence.setNodesToInactive();
		}
	}
	
	
	public void stopNode()
	{
		if (EBPConfig.isEBPPlexEnabled())
		{
	    	JobPersistenceDB persistence;
	    	try
	    	{
	    		persistence = JobPersistenceDB.getInstance();
	    		// The node is marked INACTIVE before resources are released and before the
	    		// shutdown request.
	    		persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "INACTIVE", new Date());
	    		
	    		if (EBPConfig.isEBPPlexDataLockEnabled())
	    			persistence.releaseEBPNodeResources(EBPConfig.getNodeID());
	    		
    			Socket s;
    			try
    			{
    				// Attempt to initiate a managed shutdown of the APP Service  
    				s = new Socket ("127.0.0.1", EBPConfig.getTomcatShutdownPort());
    				PrintStream os = new PrintStream (s.getOutputStream ());
    				os.println (EBPConfig.getTomcatShutdownCommand());
    				s.close ();
    			}
    			catch (Exception e)
    			{
    			}
    			
	    	}
	    	catch (Exception e)
	    	{
	    		
	    	}
		}
	}
	
	
	@Override
	public synchronized boolean save()
	{
		// Don't need to be visible in persistence cache
		return false;
	}
	
	
	@Override
	public void nowRemoved()
	{
		// This does nothing
	}
	
	

	/**
	 * Sets initState to STOPPING, so the loop ends after its current pass, and marks the node
	 * INACTIVE.
	 */
	@Override
	public void pleaseStop()
    {
        initState = State.STOPPING;
        if (EBPConfig.isEBPPlexEnabled())
        {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            // Unlike stopNode, this neither releases node resources nor asks the app server to
            // shut down.
            persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "INACTIVE", new Date());
        }
    }
}
