/*
 * Tests the VDB path end to end on a local PostgreSQL database. main, run through StepRunner,
 * writes two records with zoned, packed and binary fields to a VDB table. vdbgen turns an XFD into
 * an SQL file of helper functions and views, and the tests run that SQL and compare the rows the
 * views give. A broken XFD must make vdbgen fail without writing its SQL file. Batch insert with
 * no batch size must still store both rows by the time the program ends.
 */
package com.welbenex.ecs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.RecordFile;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.idxFile;
import com.welbenex.pgm.StepRunner;

/** Views over a VDB table from an XFD of two record layouts: vdbgen's SQL and what the views give on PostgreSQL. */
class VdbViewsTest {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/**
	 * Two layouts share one record. In CUST_REC, CUST_CODE redefines CUST_NAME, with its 5-byte
	 * and 3-byte columns covering the same bytes 4 to 11. BALANCE is 7 zoned digits at 12, AMOUNT
	 * is 7 packed digits in 4 bytes at 19, and VISITS is 2 binary bytes at 23. ACCT_REC reads
	 * AMOUNT's bytes again as ACCT_PACK, with no place.
	 */
	static final String XFD = "<?xml version=\"1.0\"?>\n<dataset name=\"VDBVIEWS_CUST\">\n <group name=\"CUST_REC\">\n"
			+ "  <column name=\"CUST_ID\" sqltype=\"A\" piclen=\"4\" offset=\"0\" length=\"4\"/>\n"
			+ "  <column name=\"CUST_NAME\" sqltype=\"A\" piclen=\"8\" offset=\"4\" length=\"8\"/>\n"
			+ "  <group name=\"CUST_CODE\" redefines=\"CUST_NAME\">\n"
			+ "   <column name=\"CODE_TEXT\" sqltype=\"A\" piclen=\"5\" offset=\"4\" length=\"5\"/>\n"
			+ "   <column name=\"CODE_REST\" sqltype=\"A\" piclen=\"3\" offset=\"9\" length=\"3\"/>\n  </group>\n"
			+ "  <column name=\"BALANCE\" sqltype=\"NZ\" piclen=\"7\" place=\"2\" offset=\"12\" length=\"7\"/>\n"
			+ "  <column name=\"AMOUNT\" sqltype=\"NP\" piclen=\"7\" place=\"2\" offset=\"19\" length=\"4\"/>\n"
			+ "  <column name=\"VISITS\" sqltype=\"B\" piclen=\"4\" offset=\"23\" length=\"2\"/>\n </group>\n"
			+ " <group name=\"ACCT_REC\">\n  <column name=\"ACCT_ID\" sqltype=\"A\" piclen=\"4\" offset=\"0\" length=\"4\"/>\n"
			+ "  <column name=\"ACCT_PACK\" sqltype=\"NP\" piclen=\"7\" offset=\"19\" length=\"4\"/>\n </group>\n</dataset>\n";

	@TempDir
	Path dir;

	/**
	 * vdbgen's SQL file, run in PostgreSQL as a user runs it: its helper functions and one view per
	 * layout over the table of two records written through VDB; a broken XFD is refused.
	 */
	@Test
	void vdbgenWritesTheViewsThatShowTheRecordsAndRefusesABrokenXfd() throws Exception {
		Files.writeString(dir.resolve("cust.xfd"), XFD);
		// Dropping the final </group> leaves the ACCT_REC group unclosed, which makes the XFD
		// malformed.
		Files.writeString(dir.resolve("bad.xfd"), XFD.replace("</group>\n</dataset>", "</dataset>"));
		Files.write(dir.resolve("vdb.properties"), Arrays.asList("PROF-VERSION=1", "XFD-FILE=cust.xfd", "SQL-FILE=cust.sql", "DBMS=POSTGRES"));
		// Runs vdbgen in dir with vdb.properties. r.rc is its return code, and r.out is its
		// output, shown if an assertion fails.
		StepRunner r = StepRunner.run(dir.toFile(), "", Collections.emptyList(), "com.welbenex.ecs.util.vdbgen", "vdb.properties");
		assertEquals(0, r.rc, r.out);
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			// Drops any table left by an earlier run before VDB writes a new one.
			s.execute("drop table if exists vdbviews_cust cascade");
			try {
				// Runs this class's main with the sql.file settings pointing at the test database,
				// so its two writes go to the vdbviews_cust table.
				r = StepRunner.run(dir.toFile(), "", Arrays.asList("-Dsql.file.url=" + URL, "-Dsql.file.user=postgres"),
						VdbViewsTest.class.getName(), "VDB:VDBVIEWS_CUST");
				// Lines starting with VDBMetadataCache: are dropped, so only main's two WRITE
				// lines, each with status 00, are compared.
				assertEquals("WRITE 00\nWRITE 00\n", r.out.replaceAll("(?m)^VDBMetadataCache:.*\n", ""));
				// The SQL runs only after main has created and filled the table its views are
				// defined over.
				s.execute(Files.readString(dir.resolve("cust.sql")));
				// BALANCE and AMOUNT come back with their two decimal places and signs, and VISITS
				// comes back as a plain integer, 300 included.
				assertEquals("0001|ALICE   |-123.45|678.90|5\n0002|BOB     |543.21|-0.75|300\n",
						rows(s, "select cust_id, cust_name, balance, amount, visits from vdbviews_cust_CUST_REC_view order by 1"));
				// ACCT_PACK reads AMOUNT's packed bytes with no place, so 678.90 shows as 67890
				// and -0.75 as -75.
				assertEquals("0001|67890\n0002|-75\n", rows(s, "select * from vdbviews_cust_ACCT_REC_view order by 1"));
			} finally {
				s.execute("drop table if exists vdbviews_cust cascade");
			}
		}
		// The trailing arguments replace the profile's XFD-FILE and SQL-FILE, so vdbgen reads
		// bad.xfd and would write bad.sql.
		r = StepRunner.run(dir.toFile(), "", Collections.emptyList(), "com.welbenex.ecs.util.vdbgen", "vdb.properties", "XFD-FILE=bad.xfd", "SQL-FILE=bad.sql");
		assertEquals(1, r.rc, r.out);
		assertFalse(Files.exists(dir.resolve("bad.sql")));
	}

	/** A zoned column with place 0: vdbgen writes the whole view, and it gives the number as it is. */
	@Test
	void vdbgenViewOfAZonedColumnWithPlaceZero() throws Exception {
		Files.writeString(dir.resolve("cnt.xfd"), "<?xml version=\"1.0\"?>\n<dataset name=\"VDBZERO_CNT\">\n <group name=\"CNT_REC\">\n"
				+ "  <column name=\"CNT_ID\" sqltype=\"A\" piclen=\"4\" offset=\"0\" length=\"4\"/>\n"
				+ "  <column name=\"QTY\" sqltype=\"NZ\" piclen=\"4\" place=\"0\" offset=\"4\" length=\"4\"/>\n </group>\n</dataset>\n");
		Files.write(dir.resolve("cnt.properties"), Arrays.asList("PROF-VERSION=1", "XFD-FILE=cnt.xfd", "SQL-FILE=cnt.sql", "DBMS=POSTGRES"));
		StepRunner r = StepRunner.run(dir.toFile(), "", Collections.emptyList(), "com.welbenex.ecs.util.vdbgen", "cnt.properties");
		assertEquals(0, r.rc, r.out);
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			s.execute("drop table if exists vdbzero_cnt cascade");
			try {
				s.execute("create table vdbzero_cnt (data bytea)");
				// The cast stores the eight ASCII characters as bytes. CNT_ID gets "0002" and QTY
				// gets the four zoned digits "0345", which the view gives as 345.
				s.execute("insert into vdbzero_cnt values ('00020345'::bytea)");
				s.execute(Files.readString(dir.resolve("cnt.sql")));
				assertEquals("0002|345\n", rows(s, "select cnt_id, qty from vdbzero_cnt_CNT_REC_view"));
			} finally {
				s.execute("drop table if exists vdbzero_cnt cascade");
			}
		}
	}

	/** A view generated without a table name reads the table named as the XFD's dataset. */
	@Test
	void viewWithoutATableNameReadsTheDatasetTable() throws Exception {
		Path xfd = dir.resolve("noname.xfd"), sql = dir.resolve("noname.sql");
		Files.writeString(xfd, "<?xml version=\"1.0\"?>\n<dataset name=\"VDBNONAME_CNT\">\n <group name=\"CNT_REC\">\n"
				+ "  <column name=\"CNT_ID\" sqltype=\"A\" piclen=\"4\" offset=\"0\" length=\"4\"/>\n </group>\n</dataset>\n");
		// Only the XFD and SQL paths are given, so the view must read the table named by the
		// dataset, VDBNONAME_CNT. PostgreSQL folds that name to vdbnoname_cnt when it is unquoted.
		XfdUtils.generateView(xfd.toString(), sql.toString());
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			s.execute("drop table if exists vdbnoname_cnt cascade");
			try {
				s.execute("create table vdbnoname_cnt (data bytea)");
				s.execute("insert into vdbnoname_cnt values ('0002'::bytea)");
				s.execute(Files.readString(sql));
				assertEquals("0002\n", rows(s, "select cnt_id from vdbnoname_cnt_CNT_REC_view"));
			} finally {
				s.execute("drop table if exists vdbnoname_cnt cascade");
			}
		}
	}

	/** Batch insert mode with no batch size set: the rows are sent at close. */
	@Test
	void batchInsertWithoutABatchSizeWritesTheRowsAtClose() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			s.execute("drop table if exists vdbbatch_cust cascade");
			try {
				// useBatchInsert is on with no batch size, so the count can only be 2 if the rows
				// were sent when main closed the file.
				StepRunner r = StepRunner.run(dir.toFile(), "", Arrays.asList("-Dsql.file.url=" + URL, "-Dsql.file.user=postgres",
						"-Dsql.file.useBatchInsert=true"), VdbViewsTest.class.getName(), "VDB:VDBBATCH_CUST");
				assertEquals("WRITE 00\nWRITE 00\n", r.out.replaceAll("(?m)^VDBMetadataCache:.*\n", ""));
				assertEquals("2\n", rows(s, "select count(*) from vdbbatch_cust"));
			} finally {
				s.execute("drop table if exists vdbbatch_cust cascade");
			}
		}
	}

	/**
	 * Joins each row's columns with | and ends the row with a line feed. An SQL NULL appears as
	 * "null" through StringBuilder.append.
	 */
	private static String rows(Statement s, String query) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (ResultSet rs = s.executeQuery(query)) {
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					rows.append(rs.getString(i)).append(i == rs.getMetaData().getColumnCount() ? "\n" : "|");
		}
		return rows.toString();
	}

	/** Writes two records to the VDB file args[0] as a compiled program does: signed zoned, packed and binary fields. */
	public static void main(String[] args) {
		// The 32 bytes hold the 30-byte record at 0 and the 2-byte status at 30; bytes 25 to 29 of
		// the record hold no field.
		Memory ws = new Memory(32);
		Variable rec = new Variable(), id = new Variable(), name = new Variable(), status = new Variable();
		DisplayP balance = new DisplayP();
		PackedDecimalI amount = new PackedDecimalI();
		Binary visits = new Binary();
		rec.declare(ws, 0, 30, "CUST-REC", null, null, null, id, null, 0);
		id.declare(ws, 0, 4, "CUST-ID", null, null, rec, null, name, 0);
		name.declare(ws, 4, 8, "CUST-NAME", null, null, rec, null, balance, 0);
		// The 7 and 2 match BALANCE's piclen and place in the XFD, and AMOUNT is declared the same
		// way over 4 packed bytes.
		balance.declare(ws, 12, 7, "BALANCE", 7, null, rec, null, amount, 0x4400000, 2, 0);
		amount.declare(ws, 19, 4, "AMOUNT", 7, null, rec, null, visits, 0x4400000, 2, 0);
		visits.declare(ws, 23, 2, "VISITS", 4, null, rec, null, null, 0x4400000);
		status.declare(ws, 30, 2, "WS-STATUS", null, null, null, null, null, 0);
		idxFile file = RecordFile.getIdxFile((Context) null, args[0], null);
		file.declare(false, args[0], 0, status, 4, id, 0, 0, true, 30, 30, null).endDeclare();
		file.open(2);
		String[][] rows = { { "0001", "ALICE", "-123.45", "678.90", "5" }, { "0002", "BOB", "543.21", "-0.75", "300" } };
		for (String[] row : rows) {
			id.move(row[0]);
			name.move(row[1]);
			balance.move(new Numeric(row[2]));
			amount.move(new Numeric(row[3]));
			visits.move(Integer.parseInt(row[4]));
			// Each write sends the whole 30-byte record, after which status prints as 00, the text
			// the test compares.
			file.write(rec);
			System.out.println("WRITE " + status);
		}
		// In batch insert mode with no batch size, this close is where the rows reach the table.
		file.close();
	}
}
