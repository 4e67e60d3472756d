package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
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
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	private static FileControlJDBC.Column dateColumn(String name, int length, String sqltype) throws Exception {
		FileControlJDBC file = new FileControlJDBC(new ByteArrayInputStream("<xfd/>".getBytes()));
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "name", "name", "CDATA", name);
		attributes.addAttribute("", "offset", "offset", "CDATA", "0");
		attributes.addAttribute("", "length", "length", "CDATA", String.valueOf(length));
		attributes.addAttribute("", "sqltype", "sqltype", "CDATA", sqltype);
		return file.new Column(attributes);
	}

	@Test
	void characterDateOfTheRecordIsTheDateWritten() throws Exception {
		assertEquals("2024-03-15", dateColumn("d", 8, "D").fetchBytes("20240315".getBytes(), 0).toString());
	}

	@Test
	void datesReadFromARowAreStoredInTheRecord() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT DATE '2024-03-15' AS d, CAST(NULL AS DATE) AS n")) {
			rs.next();
			byte[] binary = new byte[4];
			dateColumn("d", 4, "D@2YYYY@1MM@1DD").moveResultSetToBytes(rs, binary, 0);
			assertEquals("2024-03-15", dateColumn("d", 4, "D@2YYYY@1MM@1DD").fetchBytes(binary, 0).toString());

			byte[] none = "20240315".getBytes();
			dateColumn("n", 8, "D").moveResultSetToBytes(rs, none, 0);
			assertEquals("        ", new String(none));
		}
	}
}
