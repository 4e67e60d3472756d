package com.welbenex.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A job class, an initiator, a job input and its output written to the database and read back into EBP's
 * queues, as after a restart of the web application.
 */
class JobPersistenceServiceImplTest {

	@BeforeAll
	static void setUp() {
		JobPersistenceDBTest.useTestDatabase();
	}

	@Test
	void classInitiatorJobInputAndOutputAreWrittenAndRestored() throws Exception {
		JobPersistenceService service = new JobPersistenceServiceImpl();
		String className = "T" + (System.nanoTime() % 10000000L);
		int jobId = service.acquireJobUniqueIdFromSequence();

		long classId = service.storeJobClass(new JobClassPersistenceDTO(className, "JCL", 10, 0, 0, 0, 0, null, new Date()));
		long initId = service.storeJobInitiator(new JobInitiatorDTO(jobId, className, new Date(), null, "IDLE", null, 0));
		long inputId = service.storeJobInput(new JobInputDTO(jobId, "TESTJOB", className, "JCL", "A", null, "jobs/TESTJOB.jcl",
				"QUEUED", false, null, null, "tester", "users", new Date(), null, null, null, null, null, 5));
		JobOutputDTO output = new JobOutputDTO(jobId, "TESTJOB", 0, "A", null, "COMPLETED", false, null, new Date());
		output.jobInputGeneratedID = inputId;
		service.storeJobOutput(output);
		try {
			service.restoreJobClasses();
			service.restoreJobInitiators();
			service.restoreJobInputs();
			service.restoreJobOutputs();
			assertTrue(EBP.definedJobClasses.containsKey(className));
			assertEquals(className, EBP.runningInitiators.get(jobId).getClassName());
			assertEquals("TESTJOB", EBP.inputQueue.get(jobId).getJobName());
			assertEquals("TESTJOB", EBP.outputQueue.get(jobId).getJobName());
		} finally {
			// the job's output rows go with its input
			service.removeJobInput(inputId);
			service.removeJobInitiator(initId);
			service.removeJobClass(classId);
			EBP.definedJobClasses.remove(className);
			EBP.runningInitiators.remove(jobId);
			EBP.inputQueue.remove(jobId);
			EBP.outputQueue.remove(jobId);
		}
	}

	@Test
	void jobRunningAtShutdownIsRestoredAsAborted() throws Exception {
		JobPersistenceService service = new JobPersistenceServiceImpl();
		int jobId = service.acquireJobUniqueIdFromSequence();
		long inputId = service.storeJobInput(new JobInputDTO(jobId, "RUNJOB", "A", "JCL", "A", null, "jobs/RUNJOB.jcl",
				"RUNNING", false, null, null, "tester", "users", new Date(), new Date(), null, null, null, null, 5));
		try {
			service.restoreJobInputs();
			assertEquals(JobInput.Status.ABORTED, EBP.inputQueue.get(jobId).getStatusX());
		} finally {
			service.removeJobInput(inputId);
			EBP.inputQueue.remove(jobId);
		}
	}
}
