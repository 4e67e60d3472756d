/*
 * Runs PTLDRIVM with the entry point argument EP=UTLGLCTL/DSN1 and SELECT statements as its input
 * text, and checks the fixed-length records it unloads to SYSREC00. Each test starts with a fresh
 * two-row table of NOT NULL columns, created before the test and dropped after it. An ikjeft
 * properties file maps DSN1 to the test database.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PTLDRIVMTest {
	@TempDir
	Path dir;

	@BeforeEach
	void table() throws Exception {
		try (Connection c = DriverManager.getConnection(StepRunner.URL, "postgres", null); Statement st = c.createStatement()) {
			// Both columns are NOT NULL, and the expected records hold only the values, with no
			// indicator bytes.
			st.execute("CREATE TABLE pgm_unl_t (id integer NOT NULL, name varchar(8) NOT NULL)");
			st.execute("INSERT INTO pgm_unl_t VALUES (1, 'one'), (2, 'two')");
		}
	}

	@AfterEach
	void drop() throws Exception {
		try (Connection c = DriverManager.getConnection(StepRunner.URL, "postgres", null); Statement st = c.createStatement()) {
			st.execute("DROP TABLE pgm_unl_t");
		}
	}

	@Test
	void unloadsTableToSysrec00ThroughDsntiaul2() throws Exception {
		Files.write(dir.resolve("ikjeft.properties"), Arrays.asList("DSN1.url=" + StepRunner.URL, "DSN1.user=postgres"));
		Path sysrec = dir.resolve("SYSREC00");
		StepRunner r = StepRunner.run(dir.toFile(), "SELECT ID, NAME\n  FROM PGM_UNL_T ORDER BY ID;\n",
				Arrays.asList("-Dikjeftprops=" + dir.resolve("ikjeft.properties"), "-Dsysrec00=" + sysrec),
				"com.welbenex.pgm.PTLDRIVM", "EP=UTLGLCTL/DSN1");
		assertEquals(0, r.rc, r.out);
		assertTrue(r.out.contains("DSNT495I SUCCESSFUL UNLOAD 2 ROWS"), r.out);
		byte[] rec = Files.readAllBytes(sysrec);
		// Each row is a 4-byte integer plus the name padded to 8 bytes, 12 bytes a row, so the
		// second row's name starts at 12 + 4 = 16.
		assertEquals(2 * (4 + 8), rec.length);
		assertEquals("two     ", new String(rec, 16, 8));
	}

	/** A SELECT list and INTO list written one column a line, each line ending in its comma. */
	@Test
	void unloadsColumnsListedWithCommasAtLineEnds() throws Exception {
		Files.write(dir.resolve("ikjeft.properties"), Arrays.asList("DSN1.url=" + StepRunner.URL, "DSN1.user=postgres"));
		Path sysrec = dir.resolve("SYSREC00");
		StepRunner r = StepRunner.run(dir.toFile(), "SELECT\n  NAME,\n  NAME\n INTO\n  :W-A CHAR(8),\n  :W-B CHAR(8)\n  FROM PGM_UNL_T ORDER BY ID;\n",
				Arrays.asList("-Dikjeftprops=" + dir.resolve("ikjeft.properties"), "-Dsysrec00=" + sysrec),
				"com.welbenex.pgm.PTLDRIVM", "EP=UTLGLCTL/DSN1");
		assertEquals(0, r.rc, r.out);
		// Both select items are the name cast to CHAR(8), so each row is 16 bytes: the name twice,
		// each copy padded to 8.
		assertEquals("one     one     two     two     ", new String(Files.readAllBytes(sysrec)));
	}

	/** An INTO entry for a number names no CHAR(n), so its column is unloaded without a cast. */
	@Test
	void unloadsANumericColumnWhoseIntoEntryHasNoCharType() throws Exception {
		Files.write(dir.resolve("ikjeft.properties"), Arrays.asList("DSN1.url=" + StepRunner.URL, "DSN1.user=postgres"));
		Path sysrec = dir.resolve("SYSREC00");
		StepRunner r = StepRunner.run(dir.toFile(), "SELECT\n  ID,\n  NAME\n INTO\n  :W-A INTEGER,\n  :W-B CHAR(8)\n  FROM PGM_UNL_T ORDER BY ID;\n",
				Arrays.asList("-Dikjeftprops=" + dir.resolve("ikjeft.properties"), "-Dsysrec00=" + sysrec),
				"com.welbenex.pgm.PTLDRIVM", "EP=UTLGLCTL/DSN1");
		assertEquals(0, r.rc, r.out);
		byte[] rec = Files.readAllBytes(sysrec);
		// ID keeps its 4-byte integer form, giving the same 12-byte rows as the first test.
		assertEquals(2 * (4 + 8), rec.length);
		assertEquals("two     ", new String(rec, 16, 8));
	}
}
