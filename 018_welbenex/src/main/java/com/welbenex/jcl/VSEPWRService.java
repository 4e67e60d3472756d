/*
 * Changes the hold state of jobs on one queue, matched by job name ignoring case. For RDR, both
 * methods look up job inputs through EBP and act on them there. For other queues, they select step
 * assigns whose queue card carries the job name and set that card's disposition: "D" to release,
 * "H" to hold. Filters are folded into one combined test before each lookup, and any exception is
 * logged rather than rethrown.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class VSEPWRService {

    /**
     * RDR takes the job input path in both methods; LST and PUN take the queue card path.
     */
    public enum QueueType {LST, PUN, RDR};

    /**
     * releaseJob ():    
     *
     * Releases held jobs with the given name from the given queue.
     *@param queueType QueueType           : queue, RDR, LST, etc..
     *@param jobName   name of the job
     *	 		     
     */	
    public void releaseJob(QueueType queueType, String jobName) {
    	
    	try {
    	    if (queueType == QueueType.RDR) {  //reader queue
    	    	
        		List<Predicate<JobInput>> filters;
        		filters = new ArrayList<Predicate<JobInput>>();
        		filters.add(t -> t.isHeld()); 
        		filters.add(t->t.getJobName().equalsIgnoreCase(jobName)); 
    	
         		// Folding with x -> true as identity and Predicate::and gives one test that passes
         		// only when every filter passes; an empty list would pass every input.
         		List<JobInput> jobInputs = EBP.getJobInputList( filters.stream().reduce(x -> true, Predicate::and));
         		 
        		for (JobInput ji : jobInputs) {     	    		
	            	//
	            	// run the job...
	            	if (ji.getJobDisposition() == JobInput.Disposition.H)
	            		ji.setJobDisposition( JobInput.Disposition.D );
	            	//
	            	if (ji.getJobDisposition() == JobInput.Disposition.L)
	            		ji.setJobDisposition( JobInput.Disposition.K );
	            	
	            	EBP.restartJob(ji);
        		}
        		    	    		
    	    }else{ //non reader queues       	    	
         		List<Predicate<JobOutput.StepAssign>> filtersOut = new ArrayList<Predicate<JobOutput.StepAssign>>();       		
         		// Each filter checks for a queue card first, so step assigns without one are
         		// skipped instead of throwing.
         		filtersOut.add( t -> ((t.getQueueCard() != null) && (jobName.equalsIgnoreCase(t.getQueueCard().getJnm()))) ); 
         		filtersOut.add( t -> ((t.getQueueCard() != null) && (t.getQueueCard().getQueueType().toString() == queueType.toString())) ); 

         		List<JobOutput.StepAssign> stepAssigns = EBP.getStepAssigns( filtersOut.stream().reduce(x -> true, Predicate::and));
         		stepAssigns.forEach(sa->sa.getQueueCard().setDisposition("D"));
         		
    	    }
    	    
    	}catch (Exception e) {
            EBP.log(true, "HCI001E", e.getMessage() );    		
    	}
    }

    /**
     * holdJob (): 
     * Holds a job from running until someone releases it 
     *
     *@param queueType QueueType           : queue, RDR, LST, etc..
     *@param jobName   name of the job
     *	 		     
     */ 
    public void holdJob(QueueType queueType, String jobName) {
    	
    	try {
    	    if (queueType == QueueType.RDR) {  //reader queue    	    	
        		List<Predicate<JobInput>> filters;
        		filters = new ArrayList<Predicate<JobInput>>();
        		// Unlike releaseJob, inputs are selected by name alone, whether or not they are
        		// already held.
        		filters.add(t->t.getJobName().equalsIgnoreCase(jobName)); 
        		
         		List<JobInput> jobInputs = EBP.getJobInputList( filters.stream().reduce(x -> true, Predicate::and));
         		jobInputs.forEach(ji->EBP.holdJob(ji)); 
        		    	    		
    	    }else{ //non reader queues       	    	
         		List<Predicate<JobOutput.StepAssign>> filtersOut = new ArrayList<Predicate<JobOutput.StepAssign>>();       		
         		filtersOut.add( t -> ((t.getQueueCard() != null) && (jobName.equalsIgnoreCase(t.getQueueCard().getJnm()))) ); 
         		filtersOut.add( t -> ((t.getQueueCard() != null) && (t.getQueueCard().getQueueType().toString() == queueType.toString())) ); 
         		
         		List<JobOutput.StepAssign> stepAssigns = EBP.getStepAssigns( filtersOut.stream().reduce(x -> true, Predicate::and));
         		stepAssigns.forEach(sa->sa.getQueueCard().setDisposition("H"));
         		
    	    }
    	    
    	}catch (Exception e) {
            EBP.log(true, "HCI001E", e.getMessage() );    		
    	}    	
    }     
}
