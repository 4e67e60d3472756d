/*
 * Stores a job class, an initiator, a job input and its output through JobPersistenceServiceImpl,
 * then calls the restore methods and checks EBP's static maps for them. The database and those
 * maps are shared by every test, so each test removes its rows and map entries in a finally block.
 * One test switches EBPConfig to a plex node with no classes and puts the old settings back
 * afterwards. Another counts, in PostgreSQL's pg_stat_activity, the server connections that carry
 * an application name set only for the duration of two stores.
 */
package com.welbenex.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.pgm.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A job class, an initiator, a job input and its output written to the database and read back into EBP's
 * queues, as after a restart of the web application.
 */
class JobPersistenceServiceImplTest {

	@BeforeAll
	static void setUp() {
		// Runs once before any test, so every connection opened through JobPersistenceDB below
		// goes to the test database.
		JobPersistenceDBTest.useTestDatabase();
	}

	@Test
	void classInitiatorJobInputAndOutputAreWrittenAndRestored() throws Exception {
		JobPersistenceService service = new JobPersistenceServiceImpl();
		// nanoTime modulo 10^7 keeps the class name short while making a clash with rows left by
		// an earlier run unlikely; a nanoTime of 123456789012 gives "T6789012".
		String className = "T" + (System.nanoTime() % 10000000L);
		// The sequence id is the key under which all four EBP maps are checked below.
		int jobId = service.acquireJobUniqueIdFromSequence();

		// Each store returns the generated row id, which the finally block needs to remove the row
		// again.
		long classId = service.storeJobClass(new JobClassPersistenceDTO(className, "JCL", 10, 0, 0, 0, 0, null, new Date()));
		long initId = service.storeJobInitiator(new JobInitiatorDTO(jobId, className, new Date(), null, "IDLE", null, 0));
		long inputId = service.storeJobInput(new JobInputDTO(jobId, "TESTJOB", className, "JCL", "A", null, "jobs/TESTJOB.jcl",
				"QUEUED", false, null, null, "tester", "users", new Date(), null, null, null, null, null, 5));
		// The output is linked to its input through jobInputGeneratedID, which is set on the DTO
		// after construction.
		JobOutputDTO output = new JobOutputDTO(jobId, "TESTJOB", 0, "A", null, "COMPLETED", false, null, new Date());
		output.jobInputGeneratedID = inputId;
		service.storeJobOutput(output);
		try {
			// Each restore reads the rows back into EBP's maps: classes by name, initiators and
			// both queues by job id.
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
			// The initiator and the class are removed after the input, the reverse of the order in
			// which they were stored.
			service.removeJobInitiator(initId);
			service.removeJobClass(classId);
			// The static maps outlive this test, so the restored entries are dropped even when an
			// assertion has failed.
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
		// The row is stored as RUNNING with a start date, as a job caught in flight would be; the
		// assertion expects restore to turn it into ABORTED.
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

	@Test
	void plexNodeWithoutClassesGetsTheDefaultClassesOfBothJobTypes() throws Exception {
		// The suffix keeps the node id and both class names distinct between runs.
		String suffix = Long.toString(System.nanoTime() % 1000000L);
		String[] names = { "ebpplex", "nodeID", "defaultclasses.JCL", "defaultclasses.JCS" };
		String[] values = { "yes", "G4NODE" + suffix, "J" + suffix + ":0", "S" + suffix + ":0" };
		String[] old = new String[names.length];
		// The current classes are copied and the map is emptied so that the restore sees a node
		// with no classes; the copy is put back in finally.
		Map<String, JobClass> classes = new HashMap<>(EBP.definedJobClasses);
		EBP.definedJobClasses.clear();
		for (int i = 0; i < names.length; i++) {
			// Earlier values, null included, are kept so the finally block can set each property
			// back.
			old[i] = EBPConfig.getPropertyString(names[i]);
			EBPConfig.setPropertyString(names[i], values[i]);
		}
		try {
			new JobPersistenceServiceImpl().restoreEBPPlexClassesAndInitiators();
			assertEquals("JCL", EBP.definedJobClasses.get("J" + suffix).getJobType());
			assertEquals("JCS", EBP.definedJobClasses.get("S" + suffix).getJobType());
		} finally {
			for (int i = 0; i < names.length; i++)
				EBPConfig.setPropertyString(names[i], old[i]);
			EBP.definedJobClasses.clear();
			EBP.definedJobClasses.putAll(classes);
			// Removes the row the restore left in the node table for this test's node id,
			// values[1].
			JobPersistenceDB db = JobPersistenceDB.getInstance();
			try (Connection c = JobPersistenceDB.getConnection();
					PreparedStatement ps = c.prepareStatement("DELETE FROM " + db.getEBPNodeTable() + " WHERE nodeid = ?")) {
				ps.setString(1, values[1]);
				ps.executeUpdate();
			}
		}
	}

	@Test
	void storingAJobInputTwiceLeavesNoDatabaseConnectionOpen() throws Exception {
		JobPersistenceService service = new JobPersistenceServiceImpl();
		// nanoTime makes the application name unique, so only connections opened during the two
		// stores match it.
		String app = "G4LEAK" + System.nanoTime();
		// Both values are kept: the resolved URL to build the new one from, and the system
		// property to put back exactly, or clear when it was unset.
		String url = Utils.getProperty("dcb.db.url"), sysUrl = System.getProperty("dcb.db.url");
		JobInputDTO dto = new JobInputDTO(service.acquireJobUniqueIdFromSequence(), "LEAKJOB", "A", "JCL", "A", null,
				"jobs/LEAKJOB.jcl", "QUEUED", false, null, null, "tester", "users", new Date(), null, null, null, null, null, 5);
		// every connection the store opens meanwhile carries this application name
		System.setProperty("dcb.db.url", url + (url.contains("?") ? "&" : "?") + "ApplicationName=" + app);
		try {
			// The second store goes through a DTO that now carries its persistID.
			dto.persistID = service.storeJobInput(dto);
			service.storeJobInput(dto);
		} finally {
			if (sysUrl == null)
				System.clearProperty("dcb.db.url");
			else
				System.setProperty("dcb.db.url", sysUrl);
		}
		// Starting at -1 makes the loop query at least once; at most 40 queries with 50 ms pauses
		// wait about two seconds for the count to reach 0.
		long open = -1;
		try (Connection c = JobPersistenceDB.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE application_name = ?")) {
			ps.setString(1, app);
			// a closed connection's server process may take a moment to leave the list
			for (int i = 0; i < 40 && open != 0; i++) {
				if (i > 0)
					Thread.sleep(50);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					open = rs.getLong(1);
				}
			}
		} finally {
			// The row is removed before the assertions, so a failed assertion leaves nothing
			// behind.
			service.removeJobInput(dto.persistID);
		}
		assertTrue(dto.persistID > 0);
		assertEquals(0, open);
	}
}
