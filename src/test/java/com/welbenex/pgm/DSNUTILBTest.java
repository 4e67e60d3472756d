/*
 * Runs DSNUTILB as a job step in its own JVM through StepRunner against a PostgreSQL table that is
 * created before each test and dropped after it. The LOAD card maps fixed column positions of the
 * SYSREC records onto the table's three columns. The tests check the return code, the message in
 * the step's output and the rows the table holds, for a load by JDBC batch inserts, one by
 * PostgreSQL COPY, a COPY refused by the server and a misspelt utility card.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSNUTILBTest {
	@TempDir
	Path dir;
	private Connection conn;

	/**
	 * ID takes positions 1 to 5, NAME 6 to 15 and AMOUNT 16 to 22 with two implied decimals, so
	 * the record "00001Alice     0012345" loads as 1, Alice, 123.45.
	 */
	private static final String LOAD = "  LOAD DATA INDDN SYSREC RESUME YES\n    INTO TABLE PGM_LOAD_T\n"
			+ "    (ID     POSITION(1:5)   INTEGER EXTERNAL,\n     NAME   POSITION(6:15)  CHAR(10),\n"
			+ "     AMOUNT POSITION(16:22) DECIMAL EXTERNAL(7,2))\n";

	@BeforeEach
	void table() throws Exception {
		// The connection stays open for the whole test, so rows() can read the table and drop()
		// can remove it.
		conn = DriverManager.getConnection(StepRunner.URL, "postgres", null);
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE pgm_load_t (id integer, name varchar(10), amount decimal(7,2))");
		}
	}

	@AfterEach
	void drop() throws Exception {
		try (Statement st = conn.createStatement()) {
			st.execute("DROP TABLE pgm_load_t");
		}
		conn.close();
	}

	private StepRunner load(String sysin, String... extra) throws Exception {
		// The properties file gives subsystem DSN1 its URL and user; DSN1 is also the first part
		// of the step's argument "DSN1,LOAD1".
		Files.write(dir.resolve("ikjeft.properties"), Arrays.asList("DSN1.url=" + StepRunner.URL, "DSN1.user=postgres"));
		Files.write(dir.resolve("sysrec.txt"), Arrays.asList("00001Alice     0012345", "00002Bob       0000050"));
		// Each DD is a -D property naming its file, as a JCL step passes it; the extra properties
		// of a test are appended after these.
		List<String> props = new java.util.ArrayList<>(Arrays.asList("-Dsysrec=" + dir.resolve("sysrec.txt"),
				"-Dikjeftprops=" + dir.resolve("ikjeft.properties")));
		props.addAll(Arrays.asList(extra));
		return StepRunner.run(dir.toFile(), sysin, props, "com.welbenex.pgm.DSNUTILB", "DSN1,LOAD1");
	}

	private String rows() throws Exception {
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, name, amount FROM pgm_load_t ORDER BY id")) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) sb.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getBigDecimal(3)).append(';');
			return sb.toString();
		}
	}

	@Test
	void loadsByBatchInserts() throws Exception {
		StepRunner r = load(LOAD);
		assertEquals(0, r.rc, r.out);
		assertTrue(r.out.contains("JDBC BATCH LOAD COMPLETED - 2 ROWS LOADED"), r.out);
		assertEquals("1 Alice 123.45;2 Bob 0.50;", rows());
	}

	@Test
	void loadsByPostgresCopy() throws Exception {
		StepRunner r = load(LOAD, "-Dload.useBulkLoader=true");
		assertEquals(0, r.rc, r.out);
		assertTrue(r.out.contains("POSTGRES COPY COMPLETED - 2 ROWS LOADED"), r.out);
		assertEquals("1 Alice 123.45;2 Bob 0.50;", rows());
	}

	/** COPY rejected by the server (no such column) ends the load, however many records follow. */
	@Test
	void rejectedCopyEndsWith8() throws Exception {
		// 20000 records of 100 bytes each make sure that plenty of records are still unread when
		// the server rejects the COPY.
		Files.write(dir.resolve("big.txt"), java.util.Collections.nCopies(20000, "x".repeat(100)));
		StepRunner r = load("  LOAD DATA INDDN BIG RESUME YES INTO TABLE PGM_LOAD_T\n    (NOPE POSITION(1:100) CHAR(100))\n",
				"-Dbig=" + dir.resolve("big.txt"), "-Dload.useBulkLoader=true");
		assertEquals(8, r.rc, r.out);
		assertTrue(r.out.contains("HCI281E"), r.out);
	}

	@Test
	void wrongUtilityCardEndsWith8() throws Exception {
		// LAOD is misspelt on purpose; the step must end with 8 before loading anything, so the
		// table stays empty.
		StepRunner r = load("  LAOD DATA INDDN SYSREC INTO TABLE PGM_LOAD_T (ID POSITION(1:5) INTEGER EXTERNAL)\n");
		assertEquals(8, r.rc, r.out);
		assertTrue(r.out.contains("UTILITY LAOD IS NOT VALID"), r.out);
		assertEquals("", rows());
	}
}
