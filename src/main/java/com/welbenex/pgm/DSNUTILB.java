/*
 * Runs DB2 utility control statements read from SYSIN and logs to SYSPRINT, exiting with the
 * highest return code of the run. main reads the control cards, has UtilsPreProcessor prepare them
 * and statements() group them into utility statements, then dispatches each by its first word and
 * stops at the first return code of 8 or more. LOAD is the only one that does work: load(String)
 * reads its operands, fields() turns the column list into Fields with offsets and lengths, and
 * load(...) reads the input DD record by record, decodes each Field with value() and hands the row
 * to a BulkLoader before committing. The connection is shared through the static conn, which
 * connection() fills on first use so later LOADs reuse it.
 */
package com.welbenex.pgm;

import com.welbenex.pgm.bulkload.BulkLoader;
import com.welbenex.pgm.bulkload.BulkLoaderFactory;
import com.welbenex.pgm.bulkload.JdbcBatchLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The DB2 utilities program. LOAD DATA INDDN(dd) [RESUME YES|NO] [REPLACE] INTO TABLE t (col
 * POSITION(s:e) type, ...) loads the records of the input DD into the table, by PostgreSQL COPY
 * when load.useBulkLoader is true, else by JDBC batch inserts. The space management utilities
 * (RUNSTATS, REORG, COPY, ...) have nothing to do on the database and end with 0. PARM is
 * 'ssid,utility-id'; the connection is the one set in conn, else the ikjeft properties of the
 * subsystem.
 */
public class DSNUTILB {
	public static String name = "DSNUTILB";
	/**
	 * Used as is when set before main; otherwise connection() stores the connection it opens here.
	 */
	public static Connection conn = null;
	/**
	 * Highest return code of the run, reset at each main call and passed to System.exit.
	 */
	public static int utilRC = 0;

	/**
	 * A card whose first word is one of these names, at parenthesis depth zero, starts a new
	 * statement; any name here other than LOAD and UNLOAD ends with 0.
	 */
	private static final List<String> UTILITIES = Arrays.asList("LOAD", "UNLOAD", "RUNSTATS", "REORG", "COPY",
			"COPYTOCOPY", "QUIESCE", "CHECK", "MODIFY", "REBUILD", "RECOVER", "REPAIR", "STOSPACE", "DIAGNOSE",
			"TEMPLATE", "LISTDEF", "OPTIONS", "MERGECOPY", "REPORT");

	public static void main(String[] args) {
		utilRC = 0;
		Utils.parseArgs(args);
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		Utils.welcome(name);
		Utils.readControlCards();
		List<String> cards = new UtilsPreProcessor().parseDSNUTILB(Utils.ControlCards);
		for (String s : cards) Utils.log(false, "HCI204I", s);
		List<String> statements = statements(cards);
		if (statements.isEmpty()) {
			Utils.log(false, "HCI205E", "NO UTILITY STATEMENT FOUND");
			utilRC = 8;
		}
		for (String stmt : statements) {
			// The match against UTILITIES is exact, so the utility name must be written in
			// capitals.
			String utility = stmt.split("\\s+")[0];
			int rc;
			if (!UTILITIES.contains(utility)) {
				Utils.log(false, "HCI205E", "UTILITY " + utility + " IS NOT VALID: " + stmt);
				rc = 8;
			} else if (utility.equals("LOAD")) {
				rc = load(stmt);
			} else if (utility.equals("UNLOAD")) {
				Utils.log(false, "HCI205E", "UNLOAD IS NOT SUPPORTED, USE DSNTIAUL");
				rc = 8;
			} else {
				Utils.log(false, "HCI001I", utility + " HAS NOTHING TO DO ON THIS DATABASE");
				rc = 0;
			}
			// Keeps the maximum and stops at the first failure: RUNSTATS 0, LOAD 8 leaves utilRC 8
			// and a REORG after it is never run.
			if (rc > utilRC) utilRC = rc;
			if (rc >= 8) break;
		}
		Utils.goodBye(name, utilRC);
		System.exit(utilRC);
	}

	/** Splits the cards into utility statements, each starting with its utility name. */
	static List<String> statements(List<String> cards) {
		List<String> out = new ArrayList<String>();
		StringBuilder current = null;
		for (String card : cards) {
			// Everything from the first "--" on the card is dropped before the card is looked at.
			String s = card.replaceFirst("--.*$", "").trim();
			if (s.isEmpty()) continue;
			String first = s.split("[\\s(]+")[0];
			// A listed word opens a new statement only while the parentheses of the current one
			// balance, so a continuation card inside an open column list stays with its statement;
			// the first non-empty card always opens one, whatever its first word.
			boolean starts = current == null || (UTILITIES.contains(first) && depth(current) == 0);
			if (starts) {
				if (current != null) out.add(current.toString().trim());
				current = new StringBuilder();
			}
			// Cards of one statement are joined with single spaces.
			current.append(s).append(' ');
		}
		if (current != null) out.add(current.toString().trim());
		return out;
	}

	/**
	 * Opening minus closing parentheses in the whole text, quotes not considered; more closings
	 * give a negative depth.
	 */
	private static int depth(CharSequence s) {
		int d = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '(') d++;
			if (s.charAt(i) == ')') d--;
		}
		return d;
	}

	// ------------------------------------------------------------------ LOAD

	/** A column of the LOAD statement and how to read it from the record. */
	static class Field {
		LoadColumn column;
		/** PACKED, ZONED, EXTERNAL, BINARY (INTEGER, SMALLINT) or CHAR. */
		String encoding;
		/**
		 * Zero-based index of the first byte of the field in a record, start minus one.
		 */
		int offset;
	}

	static int load(String stmt) {
		String inddn = "SYSREC";
		boolean replace = false, resume = false;
		String table = null;
		String columnList = null;
		try {
			// Skips the four letters of LOAD; a NumberFormatException from the positions or
			// numbers is an IllegalArgumentException too and so ends in rc 8.
			List<UtilsParser.Operand> ops = UtilsParser.operands(stmt.substring(4));
			for (int i = 0; i < ops.size(); i++) {
				UtilsParser.Operand o = ops.get(i);
				String k = o.keyword.toUpperCase(Locale.ROOT);
				if (k.equals("INDDN")) {
					// Accepts INDDN(dd) as well as INDDN dd, where the DD name is the next
					// operand.
					inddn = o.value != null ? o.value : ops.get(++i).keyword;
				} else if (k.equals("RESUME")) {
					// The operand after RESUME is always consumed; only YES sets resume.
					resume = i + 1 < ops.size() && ops.get(i + 1).keyword.equalsIgnoreCase("YES");
					if (i + 1 < ops.size()) i++;
				} else if (k.equals("REPLACE")) {
					replace = true;
				} else if (k.equals("TABLE") && i + 1 < ops.size()) {
					// The operand after TABLE names the table; its value, or else the first later
					// operand with an empty keyword (a bare parenthesised list), is the column
					// list.
					UtilsParser.Operand t = ops.get(++i);
					table = t.keyword;
					columnList = t.value;
					while (columnList == null && i + 1 < ops.size()) {
						UtilsParser.Operand next = ops.get(++i);
						if (next.keyword.isEmpty()) columnList = next.value;
					}
				}
			}
			if (table == null || columnList == null) throw new IllegalArgumentException("INTO TABLE name (columns) IS MISSING");
			List<Field> fields = fields(columnList);
			return load(inddn, table, fields, replace, resume);
		} catch (IllegalArgumentException e) {
			Utils.log(false, "HCI205E", "LOAD: " + e.getMessage());
			return 8;
		}
	}

	/** Reads "col POSITION(s:e) type [EXTERNAL] (p,s), ..." into fields. */
	static List<Field> fields(String columnList) {
		List<Field> fields = new ArrayList<Field>();
		// One-based start for a column without POSITION: the byte after the previous column.
		int next = 1;
		for (String def : splitTopLevel(columnList)) {
			List<UtilsParser.Operand> ops = UtilsParser.operands(def);
			if (ops.isEmpty()) continue;
			String colName = ops.get(0).keyword;
			int start = 0, end = 0;
			String type = null, encoding = null;
			int[] args = null;
			for (UtilsParser.Operand o : ops.subList(1, ops.size())) {
				String k = o.keyword.toUpperCase(Locale.ROOT);
				if (k.equals("POSITION") || k.equals("POS")) {
					// POSITION(s:e) sets both ends; POSITION(s) leaves end 0 so the length comes
					// from the type.
					String[] se = o.value.replace("*", "").split(":");
					start = Integer.parseInt(se[0].trim());
					if (se.length > 1) end = Integer.parseInt(se[1].trim());
				} else if (type == null) {
					type = k;
					args = numbers(o.value);
				} else if (k.equals("PACKED") || k.equals("ZONED") || k.equals("EXTERNAL")) {
					encoding = k;
					if (o.value != null) args = numbers(o.value);
				} else if (k.equals("NOT") || k.equals("NULL") || k.equals("NULLIF") || k.equals("DEFAULTIF")) {
					// Null handling is not read: the rest of the column definition is ignored.
					break;
				} else {
					throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS NOT VALID FOR COLUMN " + colName);
				}
			}
			if (type == null) throw new IllegalArgumentException("COLUMN " + colName + " HAS NO TYPE");
			// POSITION(5:12) gives 8 bytes; without an end the type decides below.
			int length = end > 0 ? end - start + 1 : 0;
			int scale = args != null && args.length > 1 ? args[1] : 0;
			String loadType;
			switch (type) {
			case "CHAR": case "CHARACTER": case "GRAPHIC":
				loadType = "CHAR"; encoding = "CHAR";
				if (length == 0) length = args != null ? args[0] : 1;
				break;
			case "VARCHAR": case "VARGRAPHIC":
				loadType = "VARCHAR"; encoding = "CHAR";
				if (length == 0 && args != null) length = args[0];
				break;
			case "INTEGER": case "INT": case "SMALLINT":
				loadType = type.equals("SMALLINT") ? "SMALLINT" : "INTEGER";
				if (encoding == null) {
					encoding = "BINARY";
					// Without an encoding, integers are binary of 2 (SMALLINT) or 4 bytes.
					if (length == 0) length = loadType.equals("SMALLINT") ? 2 : 4;
				} else if (length == 0 && args != null) {
					length = args[0];
				}
				break;
			case "DECIMAL": case "DEC":
				if (encoding == null) encoding = "PACKED";
				loadType = encoding.equals("PACKED") ? "DECIMALP" : encoding.equals("ZONED") ? "DECIMALZ" : "DECIMALE";
				// Packed decimal holds two digits per byte with the sign in the last half byte:
				// DECIMAL(7,2) gives 7/2+1 = 4 bytes.
				if (length == 0 && args != null) length = encoding.equals("PACKED") ? args[0] / 2 + 1 : args[0];
				break;
			case "DATE": case "TIME": case "TIMESTAMP":
				loadType = type; encoding = "EXTERNAL";
				if (length == 0) length = args != null ? args[0] : type.equals("DATE") ? 10 : type.equals("TIME") ? 8 : 26;
				break;
			default:
				throw new IllegalArgumentException("TYPE " + type + " IS NOT SUPPORTED FOR COLUMN " + colName);
			}
			if (length <= 0) throw new IllegalArgumentException("COLUMN " + colName + " HAS NO LENGTH");
			Field f = new Field();
			// Example: A POSITION(1:5) CHAR then B INTEGER puts B at 6, offset 5, length 4, and
			// the next column at 10.
			f.column = new LoadColumn(colName, loadType, start > 0 ? start : next, length, scale);
			f.encoding = encoding;
			f.offset = f.column.getStart() - 1;
			next = f.column.getStart() + length;
			fields.add(f);
		}
		if (fields.isEmpty()) throw new IllegalArgumentException("NO COLUMNS");
		return fields;
	}

	private static int[] numbers(String value) {
		if (value == null) return null;
		String[] p = value.split(",");
		int[] n = new int[p.length];
		for (int i = 0; i < p.length; i++) n[i] = Integer.parseInt(p[i].trim());
		return n;
	}

	/**
	 * Commas inside parentheses do not split, so DECIMAL(7,2) stays in one column definition.
	 */
	private static List<String> splitTopLevel(String s) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == ',' && depth == 0) {
				parts.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		parts.add(s.substring(from).trim());
		return parts;
	}

	private static int load(String inddn, String table, List<Field> fields, boolean replace, boolean resume) {
		String path = Utils.getDSNPath(inddn);
		if (path == null) {
			Utils.log(false, "HCI250E", inddn, "INPUT DD NOT FOUND");
			return 8;
		}
		// Only the first of several names joined by '+' is read, and leading prefixes of a
		// capital, letters or digits and a colon are removed.
		path = path.split("\\+")[0].replaceFirst("^([A-Z][A-Z0-9]+:)+", "");
		Connection c = connection();
		if (c == null) {
			Utils.log(false, "HCI280E");
			return 8;
		}
		List<LoadColumn> columns = new ArrayList<LoadColumn>();
		Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
		for (Field f : fields) {
			// Column name to its one-based position in the order of the statement.
			colIdxMap.put(f.column.getName(), columns.size() + 1);
			columns.add(f.column);
		}
		Charset cs = charset();
		long records = 0;
		try (Statement st = c.createStatement()) {
			// REPLACE empties the table first; RESUME YES adds to it; with neither, a table
			// holding any row ends the LOAD with 8 before anything is read.
			if (replace) {
				st.executeUpdate("DELETE FROM " + table);
			} else if (!resume) {
				try (ResultSet rs = st.executeQuery("SELECT 1 FROM " + table + " FETCH FIRST 1 ROWS ONLY")) {
					if (rs.next()) {
						Utils.log(false, "HCI205E", "TABLE " + table + " IS NOT EMPTY, USE RESUME YES OR REPLACE");
						return 8;
					}
				}
			}
			try (BulkLoader loader = BulkLoaderFactory.isBulkLoaderEnabled() ? BulkLoaderFactory.getLoader(c) : new JdbcBatchLoader()) {
				loader.initialize(c, table, columns, colIdxMap);
				try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
					int fixed = fixedLength(inddn);
					byte[] rec;
					// Fixed records are read LRECL bytes at a time and the empty array at the end
					// of the file stops the loop; a short last record is still loaded and its
					// missing fields become null.
					while ((rec = fixed > 0 ? in.readNBytes(fixed) : readLine(in)) != null && (fixed == 0 || rec.length > 0)) {
						Object[] values = new Object[fields.size()];
						for (int i = 0; i < values.length; i++) values[i] = value(rec, fields.get(i), cs);
						loader.addRecord(values);
						records++;
					}
				}
				int loaded = loader.finish();
				Utils.log(false, "HCI001I", "LOAD INTO " + table + ": " + records + " RECORDS READ, " + loaded + " ROWS LOADED");
			}
			// Commits only when the connection is not in auto-commit; SQL errors roll back the
			// same way below.
			if (!c.getAutoCommit()) c.commit();
			return 0;
		} catch (SQLException e) {
			Utils.log(false, "HCI281E", e.getSQLState() + ":" + e.getMessage());
			try {
				if (!c.getAutoCommit()) c.rollback();
			} catch (SQLException ignore) {
				// already failed
			}
			return 8;
		} catch (Exception e) {
			// records + 1 is the number of the record that was being decoded or added when the
			// error came.
			Utils.log(false, "HCI001E", "LOAD INTO " + table + " FAILED AT RECORD " + (records + 1) + ": " + e);
			return 8;
		}
	}

	/** Length of the fixed records of the DD (RECFM F... with LRECL), 0 for lines. */
	private static int fixedLength(String dd) {
		// Read from system properties named after the DD in lower case: sysrec.recfm=FB and
		// sysrec.lrecl=80 give 80-byte records; any other RECFM, or either property missing, gives
		// lines.
		String recfm = System.getProperty(dd.toLowerCase() + ".recfm");
		String lrecl = System.getProperty(dd.toLowerCase() + ".lrecl");
		if (recfm == null || lrecl == null || !recfm.toLowerCase().startsWith("f")) return 0;
		return Integer.parseInt(lrecl.trim());
	}

	/** The next line without its end (LF or CR LF), null at the end of the file. */
	private static byte[] readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') line.write(c);
		// A last line without LF is still returned; null only when nothing at all was read.
		if (c < 0 && line.size() == 0) return null;
		byte[] rec = line.toByteArray();
		return rec.length > 0 && rec[rec.length - 1] == '\r' ? Arrays.copyOf(rec, rec.length - 1) : rec;
	}

	/** The value of a field of a record, null when the record is too short to hold it. */
	static Object value(byte[] rec, Field f, Charset cs) {
		// A field past the end of the record is null; one cut short by the record end is decoded
		// from the bytes present.
		if (f.offset >= rec.length) return null;
		byte[] b = Arrays.copyOfRange(rec, f.offset, Math.min(rec.length, f.offset + f.column.getLength()));
		String type = f.column.getType();
		switch (f.encoding) {
		case "BINARY": {
			// Big-endian two's complement, so bytes FF FE give -2.
			BigInteger v = new BigInteger(b);
			return type.equals("SMALLINT") ? (Object) v.shortValue() : (Object) v.intValue();
		}
		case "PACKED": {
			// Each byte gives two digits except the last, whose low half is the sign: 01 23 4D
			// with scale 2 gives 1234, then 12.34, negated to -12.34 because the sign is D (B
			// counts as negative too).
			StringBuilder digits = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				digits.append((b[i] >> 4) & 0x0f);
				if (i < b.length - 1) digits.append(b[i] & 0x0f);
			}
			int sign = b.length == 0 ? 0x0c : b[b.length - 1] & 0x0f;
			BigDecimal d = new BigDecimal(new BigInteger(digits.length() == 0 ? "0" : digits.toString()), f.column.getScale());
			return sign == 0x0d || sign == 0x0b ? d.negate() : d;
		}
		case "ZONED": {
			StringBuilder digits = new StringBuilder();
			// Each byte gives its low half as a digit and the high half of the last byte is the
			// sign: F1 F2 D3 with scale 0 gives -123.
			for (byte x : b) digits.append(x & 0x0f);
			int zone = b.length == 0 ? 0 : (b[b.length - 1] >> 4) & 0x0f;
			BigDecimal d = new BigDecimal(new BigInteger(digits.length() == 0 ? "0" : digits.toString()), f.column.getScale());
			return zone == 0x0d || zone == 0x07 ? d.negate() : d;
		}
		default:
			break;
		}
		// CHAR and EXTERNAL fields are text in the charset of ebp.charset.
		String s = new String(b, cs);
		String t = s.trim();
		switch (type) {
		case "CHAR": case "VARCHAR":
			// Leading spaces are kept, trailing whitespace is dropped.
			return s.replaceFirst("\\s+$", "");
		case "INTEGER":
			return t.isEmpty() ? null : Integer.valueOf(t);
		case "SMALLINT":
			return t.isEmpty() ? null : Short.valueOf(t);
		case "DATE":
			return t.isEmpty() ? null : java.sql.Date.valueOf(t);
		case "TIME":
			// Accepts the DB2 form with periods, 12.30.00 becoming 12:30:00.
			return t.isEmpty() ? null : java.sql.Time.valueOf(t.replace('.', ':'));
		case "TIMESTAMP":
			// DB2 form 2024-01-31-12.30.00.000000
			return t.isEmpty() ? null : java.sql.Timestamp.valueOf(t.length() > 10 && t.charAt(10) == '-'
					? t.substring(0, 10) + " " + t.substring(11, 19).replace('.', ':') + t.substring(19) : t);
		default: {
			if (t.isEmpty()) return null;
			BigDecimal d = new BigDecimal(t);
			// Decimal text without a point gets the scale as implied decimals: "12345" with scale
			// 2 gives 123.45, while "123.45" stays as written.
			return t.indexOf('.') < 0 && f.column.getScale() > 0 ? d.movePointLeft(f.column.getScale()) : d;
		}
		}
	}

	private static Charset charset() {
		// An unset, empty or unknown charset name falls back to the JVM default.
		String cs = System.getProperty("ebp.charset");
		try {
			if (cs != null && !cs.isEmpty()) return Charset.forName(cs);
		} catch (Exception e) {
			// unknown charset: default
		}
		return Charset.defaultCharset();
	}

	/** conn, else a connection from the ikjeft properties of the subsystem named in the PARM. */
	private static Connection connection() {
		if (conn != null) return conn;
		// The subsystem is the part of the first PARM argument before the comma, DSN when there is
		// no PARM.
		String ssid = Utils.UtilArgs.isEmpty() ? "DSN" : Utils.UtilArgs.getFirst().split(",")[0].trim();
		if (Utils.loadUtilProperties("ikjeft")) return null;
		String prefix = ssid;
		// When the properties have no url for the subsystem, the first prefix they hold is used
		// instead, and no prefix at all means no connection.
		if (Utils.getUtilPropertyString(prefix + ".url") == null) {
			String[] prefixes = Utils.getUtilPropertyPrefixes();
			if (prefixes.length == 0) return null;
			prefix = prefixes[0];
		}
		Properties props = Utils.getUtilProperties(prefix);
		// The ebp.user and ebp.password system properties fill in only what the ikjeft properties
		// leave out.
		if (props.getProperty("user") == null && System.getProperty("ebp.user") != null) props.setProperty("user", System.getProperty("ebp.user"));
		if (props.getProperty("password") == null && System.getProperty("ebp.password") != null) props.setProperty("password", System.getProperty("ebp.password"));
		try {
			conn = DriverManager.getConnection(props.getProperty("url"), props);
			Utils.log(false, "HCI274I", prefix, props.getProperty("url"));
			return conn;
		} catch (SQLException e) {
			Utils.log(false, "HCI265E", prefix, e.getMessage());
			return null;
		}
	}
}
