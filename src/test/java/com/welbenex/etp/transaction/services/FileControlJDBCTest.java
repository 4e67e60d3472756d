/*
 * Checks how FileControlJDBC.Column moves date columns between record bytes and SQL rows, and how
 * a browse over a record split across two tables rewrites the row it read by its token. The date
 * tests build a single Column from SAX attributes, on a FileControlJDBC parsed from an empty xfd
 * document. The other two tests need a PostgreSQL server at URL. The browse test creates and drops
 * its own tables. It proxies TransactionEnvironment so that getSqlConnection returns the test
 * connection, then calls startBr, readNext, rewrite and endBr in that order.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.link.CommArea;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Date columns of a file mapped to SQL tables, moved between the record and the row.
 */
class FileControlJDBCTest {
	/**
	 * Local PostgreSQL test database; the tests that read rows connect to it as postgres with no
	 * password argument.
	 */
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	/**
	 * Builds one column at offset 0 of the record; sqltype picks the date form, plain D in the
	 * character test and D@2YYYY@1MM@1DD in the binary one.
	 */
	private static FileControlJDBC.Column dateColumn(String name, int length, String sqltype) throws Exception {
		FileControlJDBC file = new FileControlJDBC(new ByteArrayInputStream("<xfd/>".getBytes()));
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "name", "name", "CDATA", name);
		attributes.addAttribute("", "offset", "offset", "CDATA", "0");
		attributes.addAttribute("", "length", "length", "CDATA", String.valueOf(length));
		attributes.addAttribute("", "sqltype", "sqltype", "CDATA", sqltype);
		// Column is an inner class, so it is created through the file instance it belongs to.
		return file.new Column(attributes);
	}

	@Test
	void characterDateOfTheRecordIsTheDateWritten() throws Exception {
		// Eight character bytes 20240315 are expected to read back as the date 2024-03-15.
		assertEquals("2024-03-15", dateColumn("d", 8, "D").fetchBytes("20240315".getBytes(), 0).toString());
	}

	@Test
	void datesReadFromARowAreStoredInTheRecord() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT DATE '2024-03-15' AS d, CAST(NULL AS DATE) AS n")) {
			rs.next();
			// Four bytes for the date in the @ form; a second Column reads them back, so the test
			// checks the stored date, not its byte layout.
			byte[] binary = new byte[4];
			dateColumn("d", 4, "D@2YYYY@1MM@1DD").moveResultSetToBytes(rs, binary, 0);
			assertEquals("2024-03-15", dateColumn("d", 4, "D@2YYYY@1MM@1DD").fetchBytes(binary, 0).toString());

			// The buffer starts out holding a date, so the test shows that a null column
			// overwrites it: all eight bytes become blanks.
			byte[] none = "20240315".getBytes();
			dateColumn("n", 8, "D").moveResultSetToBytes(rs, none, 0);
			assertEquals("        ", new String(none));
		}
	}

	@Test
	void recordReadForUpdateInABrowseIsRewrittenByItsToken() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS g8br_a, g8br_b");
			s.execute("CREATE TABLE g8br_a (k VARCHAR(2), a VARCHAR(3))");
			s.execute("CREATE TABLE g8br_b (k VARCHAR(2), b VARCHAR(3))");
			s.execute("INSERT INTO g8br_a VALUES ('01', 'AAA'), ('02', 'BBB'), ('03', 'CCC')");
			s.execute("INSERT INTO g8br_b VALUES ('01', 'aaa'), ('02', 'bbb'), ('03', 'ccc')");
			// Only getSqlConnection answers, with the test connection; any other environment call
			// returns null.
			TransactionEnvironment env = (TransactionEnvironment) Proxy.newProxyInstance(
					TransactionEnvironment.class.getClassLoader(), new Class<?>[] {TransactionEnvironment.class},
					(proxy, method, args) -> "getSqlConnection".equals(method.getName()) ? c : null);
			// Both tables map key column k to bytes 0 and 1 and mark it ridfld. Column a fills
			// bytes 2 to 4 and b fills bytes 5 to 7, so an 8-byte record joins one row of each
			// table.
			FileControlJDBC file = new FileControlJDBC(new ByteArrayInputStream(("<xfd>"
					+ "<column name=\"k\" table=\"g8br_a\" offset=\"0\" length=\"2\" ridfld=\"y\"/>"
					+ "<column name=\"a\" table=\"g8br_a\" offset=\"2\" length=\"3\"/>"
					+ "<column name=\"k\" table=\"g8br_b\" offset=\"0\" length=\"2\" ridfld=\"y\"/>"
					+ "<column name=\"b\" table=\"g8br_b\" offset=\"5\" length=\"3\"/></xfd>").getBytes()));
			// Key 02 starts the browse; token is a 4-byte field passed to readNext and then to
			// rewrite to name the row that was read.
			CommArea key = new CommArea("02".getBytes());
			CommArea token = new CommArea(new byte[4]);

			file.startBr(env, key, 2, false, null, null, 1, 0);
			// The record read is 02BBBbbb: the key, then a from g8br_a, then b from g8br_b.
			assertEquals("02BBBbbb", new String(file.readNext(env, 4, token, 8, key, 2, null, null, 0, false, new boolean[1])));
			// Rewrite happens inside the browse, before endBr; the joined query below shows that
			// both tables changed, and only in row 02.
			file.rewrite(env, token, "02XXXyyy".getBytes(), 8, null, false);
			file.endBr(env, null, null);

			try (ResultSet rs = s.executeQuery("SELECT a.k || a.a || b.b FROM g8br_a a JOIN g8br_b b ON a.k = b.k ORDER BY a.k")) {
				StringBuilder rows = new StringBuilder();
				while (rs.next()) {
					rows.append(rs.getString(1)).append(' ');
				}
				assertEquals("01AAAaaa 02XXXyyy 03CCCccc ", rows.toString());
			}
			s.execute("DROP TABLE g8br_a, g8br_b");
		}
	}
}
