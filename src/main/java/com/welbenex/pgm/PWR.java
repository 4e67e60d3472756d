package com.welbenex.pgm;

import com.welbenex.jcl.VSEPWRService;

/**
 * POWER queue commands for utility programs and message handlers.
 */
public class PWR {

	/**
	 * Releases a held job of the reader queue (PRELEASE RDR,jobname).
	 * @param jobName the name of the held job
	 * @throws Exception when no held job has that name
	 */
	public void releaseJob(String jobName) throws Exception {
		// Always the RDR queue, via a new service each call; exceptions reach the caller.
		new VSEPWRService().releaseJob(VSEPWRService.QueueType.RDR, jobName);
	}
}
