package com.welbenex.api.services;

import java.io.InputStream;

/**
 * Creates a spool file from a stream, tagged with its owner, job, purpose and destination.
 */
public interface SpoolService {

	void createSpoolFile(InputStream inputStream, String filename,String owner, String jobName, String jobId, String purpose, String destination)
			throws IllegalArgumentException;
}
