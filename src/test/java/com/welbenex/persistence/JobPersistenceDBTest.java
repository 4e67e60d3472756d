/*
 * Exercises JobPersistenceDB and JobPersistenceServiceImpl against PostgreSQL. The tests cover
 * console and operator messages, dataset locks, catalog rows in DCBDB, job classes, the job id
 * sequence, and the message logged when the database cannot be reached. setUp picks the database
 * settings once, takes the shared instance and runs checkAndUpdateDatabase before any test reads
 * or writes the tables. Most tests build their keys from System.nanoTime, so rows from other runs
 * do not match.
 */
package com.welbenex.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilterDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.dto.ConsoleMessageDTO;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.pgm.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The job store on PostgreSQL (127.0.0.1:5432, database test), as the EBP settings name it.
 */
class JobPersistenceDBTest {

	/**
	 * Shared by every test and set once in setUp.
	 */
	static JobPersistenceDB db;

	/** The EBP home settings carry dcb.db.*; without them the tests point at the local database. */
	static void useTestDatabase() {
		// The four system properties are set only when Utils.getProperty finds no dcb.db.driver,
		// so a configured home is left as it is.
		if (Utils.getProperty("dcb.db.driver") == null) {
			System.setProperty("dcb.db.driver", "org.postgresql.Driver");
			System.setProperty("dcb.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
			System.setProperty("dcb.db.user", "postgres");
			System.setProperty("dcb.db.pass", "");
		}
	}

	@BeforeAll
	static void setUp() {
		useTestDatabase();
		db = JobPersistenceDB.getInstance();
		assertNotNull(db);
		// Runs before any test, so the message, lock, class and sequence tables the tests use are
		// prepared first.
		db.checkAndUpdateDatabase();
	}

	@Test
	void consoleAndOperatorMessagesAreStoredAndReadBack() throws SQLException {
		String text = "console test " + System.nanoTime();
		// a console message of EBP goes to the database when DB console messages are on
		EBPConfig.setPropertyString("dbconsolemessages", "yes");
		try {
			EBP.log(true, "HCI001I", text);
		} finally {
			EBPConfig.setPropertyString("dbconsolemessages", "no");
		}
		// The range from today to tomorrow covers the message just logged, and its unique text
		// allows only one match.
		List<ConsoleMessageDTO> found = db.searchConsoleMessages(LocalDate.now(), LocalDate.now().plusDays(1), text, null, 0, 10);
		assertEquals(1, found.size());
		// The stored text begins with the message id HCI001I and contains the logged text.
		assertTrue(found.get(0).getMessage().startsWith("HCI001I") && found.get(0).getMessage().contains(text));
		assertEquals(1L, db.countConsoleMessages(LocalDate.now(), LocalDate.now().plusDays(1), text, null));

		JobPersistenceService service = new JobPersistenceServiceImpl();
		String question = "REPLY YES OR NO " + System.nanoTime();
		// The store returns the generated id; the reply is built with the same id and the answer
		// YES, so the update hits that row.
		long id = service.storeOperatorMessage(new OperatorMessageDTO(10001, question, null, new Date(), null, "2", "11", true));
		OperatorMessageDTO reply = new OperatorMessageDTO(10001, question, "YES", new Date(), new Date(), "2", "11", true);
		reply.setGeneratedID(id);
		service.updateOperatorMessage(reply);
		OperatorMessageDTO read = service.getOperatorMessage((int) id);
		assertEquals(question, read.getMessageContent());
		assertEquals("YES", read.getOperatorResponse());
		assertTrue(read.getShouldReply());
	}

	@Test
	void dataLocksAreStoredAndReleased() {
		String dsn = "TEST.LOCK.D" + System.nanoTime();
		// Both locks belong to job 4711 on NODE1: an EXC lock of kind SHORT and a SHR lock of kind
		// LONG.
		db.insertResourceLock(new ResourceLockDTO(dsn, 4711, "NODE1", "EXC", 1, "SHORT"));
		db.insertResourceLock(new ResourceLockDTO(dsn + ".LONG", 4711, "NODE1", "SHR", 1, "LONG"));
		assertEquals("EXC", db.getResourceByDDSN(dsn).resourceIntent);
		assertEquals(4711, db.getResourceByDDSN(dsn + ".LONG").resourceJobID);

		// a step release frees the SHORT lock only, the job's release the rest
		db.releaseResources(dsn);
		// The release is called with the LONG lock's name, and that lock must survive it, as the
		// asserts below show.
		db.releaseResources(dsn + ".LONG");
		assertNull(db.getResourceByDDSN(dsn));
		assertNotNull(db.getResourceByDDSN(dsn + ".LONG"));
		db.releaseResources(4711);
		assertNull(db.getResourceByDDSN(dsn + ".LONG"));
	}

	@Test
	void dcbCatalogEntriesAreListedRenamedAndDeleted() throws SQLException {
		// The modulo keeps the name to at most 16 characters: "TEST.CAT" plus up to 8 digits.
		String dsn = "TEST.CAT" + (System.nanoTime() % 100000000L);
		try (Connection conn = JobPersistenceDB.getConnection(); Statement stmt = conn.createStatement()) {
			// The table is created from the factory's column list when absent; the quoted name
			// keeps DCBDB in upper case in PostgreSQL.
			stmt.executeUpdate("CREATE TABLE IF NOT EXISTS \"DCBDB\" " + DCBFactory.dcbCreatePGCols);
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO \"DCBDB\" (DSNAME, LRECL, DSORG, RECFM, UPDATE_USER, UPDATE_TS) VALUES (?, '80', 'PS', 'FB', 'tester', ?)")) {
				insert.setString(1, dsn);
				insert.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
				insert.executeUpdate();
			}
		}
		CatalogListFilterDTO filterDto = new CatalogListFilterDTO();
		// The filter gets the name in lower case, and it must still find the upper-case row.
		filterDto.setDsName(dsn.toLowerCase());
		CatalogListFilter filter = new CatalogListFilter(filterDto);
		List<DCBDBPersistenceDTO> listed = db.loadAllDCB(filter);
		assertEquals(1, listed.size());
		assertEquals("80", listed.get(0).getRecordLength());
		assertEquals(1, db.getAllDCBUnpaginatedCount(filter));

		// The same filter still finds the renamed row, so it matches more than the exact name it
		// was given.
		db.renameDCB(dsn, dsn + "X", false);
		assertEquals("FB", db.loadAllDCB(filter).get(0).getRecordFormat());
		assertEquals(dsn + "X", db.loadAllDCB(filter).get(0).getDsName());
		db.deleteDCB(dsn + "X", false);
		// A count of 0 confirms that the delete removed the row.
		assertEquals(0, db.getAllDCBUnpaginatedCount(filter));
	}

	@Test
	void jobClassKeepsItsCpuTimeLimit() throws SQLException {
		String name = "C" + (System.nanoTime() % 1000000L);
		db.insertJobClass(new JobClassPersistenceDTO(name, "JCL", 5, 7, 0, 0, 0, null, new Date()));
		JobClassPersistenceDTO stored = db.restoreClasses().stream().filter(c -> name.equals(c.jobClass)).findFirst().get();
		// The class is deleted before the asserts, so a failing assert leaves no row behind.
		db.deleteJobClass(stored.generatedID);
		// The 5 and 7 given in the constructor come back as the CPU time and memory limits.
		assertEquals(Integer.valueOf(5), stored.jobMaxCPUTime);
		assertEquals(Integer.valueOf(7), stored.jobMaxMemorySize);
	}

	@Test
	void jobIdSequenceGivesUniqueIds() {
		Set<Integer> ids = new HashSet<>();
		// Twenty ids are drawn; each must lie in 10000..99999 and none may repeat, so the set ends
		// with 20 entries.
		for (int i = 0; i < 20; i++) {
			Integer id = new JobPersistenceServiceImpl().acquireJobUniqueIdFromSequence();
			assertTrue(id >= 10000 && id <= 99999);
			ids.add(id);
		}
		assertEquals(20, ids.size());
	}

	@Test
	void unreachableDatabaseGivesTheCodesMessage() {
		// The URL is saved so finally can restore it or clear it.
		String url = System.getProperty("dcb.db.url");
		// Port 1 on localhost refuses the connection, so loading operator messages fails with an
		// SQLException.
		System.setProperty("dcb.db.url", "jdbc:postgresql://localhost:1/test");
		try {
			assertThrows(SQLException.class, () -> new JobPersistenceServiceImpl().getAllOperatorMessages());
			// The failure must also be logged into EBP.LoggingMessages; empty slots are skipped.
			assertTrue(Arrays.stream(EBP.LoggingMessages).filter(Objects::nonNull)
					.anyMatch(r -> r.msgText.contains("Issue loading operator messages")));
		} finally {
			if (url == null)
				System.clearProperty("dcb.db.url");
			else
				System.setProperty("dcb.db.url", url);
		}
	}
}
