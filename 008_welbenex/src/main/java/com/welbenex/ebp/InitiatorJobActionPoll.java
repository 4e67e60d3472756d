/*
 * Polls stored job-action rows every two seconds and applies each row's flagged operations to the
 * matching job held in the EBP cache. After a row is handled, it is deleted. The loop keeps
 * running until the initiator state becomes STOP or STOPPING, or until the stop time passes. That
 * stop time is set five years after construction. Instances are created only through the static
 * factory, and nothing is saved.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.JobActionDTO;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.services.JobService;
import com.welbenex.persistence.JobPersistenceDB;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InitiatorJobActionPoll extends Initiator {
    
    private JobService jobService;
    
    private InitiatorJobActionPoll()
    {
        // The start time is now, and the stop time comes from getNextYear, which adds five years
        // to the current time rather than one.
        super("CLEANER", new Date(), getNextYear());
        this.jobService = new JobServiceImpl();
        // The loop only checks for STOP and STOPPING, so the CLEANING state keeps it polling.
        this.initState = State.CLEANING;
        
    }
    
    
    private static Date getNextYear() 
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        return cal.getTime();

    }
    
    /**
     * Each call builds a new instance with its own job service and time window.
     */
    public static InitiatorJobActionPoll getInitiatorActionPoll()
    {
        return new InitiatorJobActionPoll();
    }

   
    @Override
    public void run()
    {
        JobPersistenceDB jpdb = JobPersistenceDB.getInstance();
        
        // A do-while is used, so at least one poll runs even if the state is already stopped when
        // run starts.
        do
        {
            try
            {
                // If this sleep is interrupted, the outer catch logs the exception and the loop
                // continues.
                Thread.sleep(2000);
                
                if (null != jpdb)
                {
                    List<JobActionDTO> actions = jpdb.getEbpPlexJobActions();              
                    for (JobActionDTO action : actions)
                    {
                        // Rows for jobs that are not in the cache are neither applied nor deleted,
                        // so they are read again on every poll until the job appears.
                        if (EBP.isJobInputInEBPCache((int)action.jobId))
                        {
                            try
                            {
                            JobInput jobInput = EBP.getJobInputById((int)action.jobId, false);             
                            
                            // Each flag is checked separately, so one row can trigger several
                            // operations, applied in this order.
                            if(action.isActionHold())
                            {
                                EBP.holdJob(jobInput);
                            }
                            if(action.isActionPurge())
                                EBP.purgeJob((int)action.jobId);
                                
                            if(action.isActionRestart())
                            {
                                EBP.restartJob(jobInput);
                            }
                                
                            if(action.isActionCancel())
                            {
                                EBP.cancelJob(jobInput);
                            }
                                
                            if(action.isActionResubmit())
                                jobService.resubmitJob(jobInput, jobInput.getOwnerUser(), (int)action.jobId, null, null);
                         
                            if(action.isActionCheckpoint())
                            {
                                EBP.checkpointJob(jobInput);
                            }
                            }
                            catch (Exception e)
                            {
                                EBP.log(true, "HCI001E", new Object[] {"Initiator job action poll could not apply action " + action.id + ": " + e.getMessage()});
                            }
                            
                            
                            // The row is removed whether or not applying the action succeeded; a
                            // failure is logged and the remaining actions are still processed.
                            jpdb.deleteEBPPlexJobAction(action.id);
                        }
                    }
                
                }
             
                    
            }
            catch (Exception e)
            {
                EBP.log(true, "HCI001E", new Object[] {"Initiator job action poll encountered an issue " + e.getMessage()});
            }
        }while (initState != State.STOP && initState != State.STOPPING && initStopAt.after(new Date())); 
    }

    @Override
    public synchronized boolean save()
    {
        // Always returns false, because this initiator has no state to persist.
        return false;
    }

    /**
     * Removal needs no cleanup here.
     */
    @Override
    public void nowRemoved()
    {
        
    }
}
