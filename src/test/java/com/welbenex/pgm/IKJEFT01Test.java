/*
 * Runs the IKJEFT01 program through StepRunner, with SYSTSIN commands and SYSIN SQL written to a
 * temporary directory, against the database at StepRunner.URL as subsystem DSN1. The tests cover
 * DSNTIAD and DSNTEP2 under the DSN command, DSNTIAUL unloads to SYSREC files, a DELETE and a
 * %-prefixed script run from SYSTSIN, and an unknown command. Tables created through DSNTIAD are
 * dropped after each test, and each check passes the step's output as its failure message.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IKJEFT01Test {
	@TempDir
	Path dir;

	@AfterEach
	void drop() throws Exception {
		// IF EXISTS is needed because only some tests create these tables.
		try (Connection c = DriverManager.getConnection(StepRunner.URL, "postgres", null); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS pgm_ikj_t");
			st.execute("DROP TABLE IF EXISTS pgm_ikj_err");
		}
	}

	/** IKJEFT01 with SYSTSIN and SYSIN files and the ikjeft properties of subsystem DSN1. */
	private StepRunner tso(String systsin, String sysin, String... extra) throws Exception {
		// Maps subsystem DSN1, as named in DSN SYSTEM(DSN1), to the test database and user.
		Files.write(dir.resolve("ikjeft.properties"), Arrays.asList("DSN1.url=" + StepRunner.URL, "DSN1.user=postgres"));
		Files.write(dir.resolve("systsin.txt"), systsin.getBytes());
		Files.write(dir.resolve("sysin.txt"), sysin.getBytes());
		// File locations reach the program as -D settings, and extra adds per-test settings such
		// as SYSREC or library locations.
		List<String> props = new ArrayList<>(Arrays.asList("-Dikjeftprops=" + dir.resolve("ikjeft.properties"),
				"-Dsystsin=" + dir.resolve("systsin.txt"), "-Dsysin=" + dir.resolve("sysin.txt")));
		props.addAll(Arrays.asList(extra));
		return StepRunner.run(dir.toFile(), "", props, "com.welbenex.pgm.IKJEFT01");
	}

	@Test
	void dsnRunsDsntiadThenDsntep2() throws Exception {
		StepRunner ddl = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAD) PLAN(DSNTIAD)\nEND\n",
				"CREATE TABLE pgm_ikj_t (id integer, name varchar(8));\nINSERT INTO pgm_ikj_t VALUES (1, 'one'), (2, 'two');\n");
		assertEquals(0, ddl.rc, ddl.out);
		StepRunner query = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTEP2) PLAN(DSNTEP2)\nEND\n",
				"SELECT id, name FROM pgm_ikj_t ORDER BY id;\nSELECT upper(name) AS up FROM pgm_ikj_t WHERE id = 2;\n");
		assertEquals(0, query.rc, query.out);
		// DSNTEP2 prints each row of the first query and a row count for each query, and the
		// second query's upper-cased name shows as TWO.
		assertTrue(query.out.contains("2          two"), query.out);
		assertTrue(query.out.contains("SUCCESSFUL RETRIEVAL OF 2 ROW(S)"), query.out);
		assertTrue(query.out.contains("TWO"), query.out);
		assertTrue(query.out.contains("SUCCESSFUL RETRIEVAL OF 1 ROW(S)"), query.out);
	}

	/** The last card's statement runs without its semicolon, its trailing comment dropped. */
	@Test
	void dsntep2RunsLastStatementBeforeItsComment() throws Exception {
		StepRunner r = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTEP2) PLAN(DSNTEP2)\nEND\n", "SELECT 'last' AS word -- no semicolon\n");
		assertEquals(0, r.rc, r.out);
		assertTrue(r.out.contains("SUCCESSFUL RETRIEVAL OF 1 ROW(S)"), r.out);
	}

	/** A failing statement ends with RC 8, but the statements on later cards still run on their own. */
	@Test
	void statementAfterAFailingOneStillRuns() throws Exception {
		// The second INSERT names a missing table and fails, giving RC 8, yet the third still
		// inserts 7.
		StepRunner ddl = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAD) PLAN(DSNTIAD)\nEND\n",
				"CREATE TABLE pgm_ikj_err (id integer);\nINSERT INTO pgm_ikj_nosuch VALUES (1);\nINSERT INTO pgm_ikj_err VALUES (7);\n");
		assertEquals(8, ddl.rc, ddl.out);
		StepRunner query = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTEP2) PLAN(DSNTEP2)\nEND\n",
				"SELECT nosuch FROM pgm_ikj_err;\nSELECT id FROM pgm_ikj_err;\n");
		// The first SELECT names a missing column, and the second still finds the one row holding
		// 7.
		assertEquals(8, query.rc, query.out);
		assertTrue(query.out.contains("SUCCESSFUL RETRIEVAL OF 1 ROW(S)"), query.out);
	}

	/** A null date is unloaded as an empty field; the row is written and the step ends with 0. */
	@Test
	void dsntiaulUnloadsANullDate() throws Exception {
		Path rec = dir.resolve("sysrec00.txt");
		// The date column is null in the only row, and the word last must still reach the record
		// file.
		StepRunner r = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\nEND\n",
				"SELECT CAST(NULL AS date) AS d, CAST('last' AS varchar(8)) AS word;\n", "-Dsysrec00=" + rec);
		assertEquals(0, r.rc, r.out);
		assertTrue(new String(Files.readAllBytes(rec)).contains("last"), r.out);
	}

	/** A null in a nullable integer column is told from a zero by its indicator byte '?'. */
	@Test
	void dsntiaulMarksANullNumberInItsIndicator() throws Exception {
		// This DSNTIAD step's result is not checked, because it only sets up a nullable integer
		// column holding a null and a zero.
		tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAD) PLAN(DSNTIAD)\nEND\n", "CREATE TABLE pgm_ikj_t (id integer);\nINSERT INTO pgm_ikj_t VALUES (NULL), (0);\n");
		StepRunner r = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\nEND\n",
				"SELECT id FROM pgm_ikj_t ORDER BY id NULLS FIRST;\n", "-Dsysrec00=rec.txt");
		assertEquals(0, r.rc, r.out);
		// NULLS FIRST puts the null row first; each row is a five-byte record, and the two records
		// differ only in their last byte.
		assertEquals("[0, 0, 0, 0, 63, 0, 0, 0, 0, 32]", Arrays.toString(Files.readAllBytes(dir.resolve("rec.txt"))), r.out);
	}

	/** A bare file name with a format prefix: every query is unloaded in that format. */
	@Test
	void dsntiaulUnloadsEveryQueryToABareNameInItsFormat() throws Exception {
		// Both queries write to the one bare name, and the assertion checks the whole file after
		// the step.
		StepRunner r = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\nEND\n",
				"SELECT CAST('a' AS char(1)) AS w;\nSELECT CAST('b' AS char(1)) AS w;\n", "-Dsysrec00=IBMV:rec.txt");
		assertEquals(0, r.rc, r.out);
		assertEquals("[0, 5, 0, 0, 98]", Arrays.toString(Files.readAllBytes(dir.resolve("rec.txt"))), r.out);
	}

	/** With SYSREC00 and SYSREC01 given, the second query is unloaded to SYSREC01 and the first one stays in SYSREC00. */
	@Test
	void dsntiaulUnloadsEachQueryToItsOwnSysrec() throws Exception {
		StepRunner r = tso("DSN SYSTEM(DSN1)\nRUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\nEND\n",
				"SELECT CAST('a' AS char(1)) AS w;\nSELECT CAST('b' AS char(1)) AS w;\n", "-Dsysrec00=rec0.txt", "-Dsysrec01=rec1.txt");
		assertEquals(0, r.rc, r.out);
		// Without a format prefix, each char(1) row is written as its bare character.
		assertEquals("a", new String(Files.readAllBytes(dir.resolve("rec0.txt"))), r.out);
		assertEquals("b", new String(Files.readAllBytes(dir.resolve("rec1.txt"))), r.out);
	}

	@Test
	void runsIdcamsCommandAndScript() throws Exception {
		Path lib = Files.createDirectories(dir.resolve("lib"));
		Files.write(lib.resolve("MY.DS"), "x\n".getBytes());
		Path exec = Files.createDirectories(dir.resolve("EXEC.SH"));
		Files.write(exec.resolve("HELLO"), "echo hello $1\n".getBytes());
		Path systsprt = dir.resolve("systsprt.txt");
		// DELETE removes MY.DS from the library directory given as datalib.1, and %HELLO WORLD
		// runs the HELLO script from the sysexec directory with WORLD as its argument; both report
		// to SYSTSPRT.
		StepRunner r = tso("DELETE MY.DS\n%HELLO WORLD\n", "", "-Ddatalib.1=" + lib, "-Dsysexec=" + exec, "-Dsystsprt=" + systsprt);
		assertEquals(0, r.rc, r.out);
		assertFalse(Files.exists(lib.resolve("MY.DS")));
		String printed = new String(Files.readAllBytes(systsprt));
		assertTrue(printed.contains("ENTRY MY.DS DELETED"), printed);
		assertTrue(printed.contains("hello WORLD"), printed);
	}

	@Test
	void unknownCommandEndsWith16() throws Exception {
		StepRunner r = tso("DSNX SYSTEM(DSN1)\n", "");
		// DSNX is not a known command, so the step ends with RC 16 and reports it as not found.
		assertEquals(16, r.rc, r.out);
		assertTrue(r.out.contains("COMMAND DSNX NOT FOUND"), r.out);
	}
}
