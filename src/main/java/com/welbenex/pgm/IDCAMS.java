/*
 * Runs access method service commands over datasets held as files in the data libraries, each with
 * a catalog (DCB) entry. main parses the SYSIN control cards into AMSOperation objects. run walks
 * them in order while keeping the static lastCC and maxCC, and doAMSOperation dispatches each
 * command to define, createGDG, delete, alter, listcat or copy. copy moves records through
 * RecordReader and RecordWriter: Dataset supplies these for fixed, variable (RDW) and line files,
 * and VsamFile supplies them for indexed clusters through COBOLFile. The final maxCC becomes the
 * process exit code.
 */
package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Access method services: DEFINE (CLUSTER, GDG, NONVSAM), DELETE, REPRO, LISTCAT, PRINT, ALTER
 * and VERIFY on the datasets of the data libraries and their catalog (DCB) entries, with SET and
 * IF ... THEN ... ELSE on LASTCC and MAXCC. As a program it reads the commands from SYSIN, lists
 * on SYSPRINT and ends with the highest condition code (MAXCC).
 */
public class IDCAMS {
	public static String name = "IDCAMS";
	/**
	 * Code of the latest command or SET LASTCC; maxCC is raised whenever lastCC exceeds it, IF
	 * reads both, and main resets both before running.
	 */
	public static int lastCC = 0;
	public static int maxCC = 0;

	public static void main(String[] args) {
		Utils.parseArgs(args);
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		Utils.welcome(name);
		Utils.readControlCards();
		// The cards are preprocessed before UtilsParser.idcams turns them into operations and
		// parse errors.
		Utils.ControlCards = new UtilsPreProcessor().parseIDCAMS(Utils.ControlCards);
		UtilsParser p = UtilsParser.idcams(Utils.ControlCards);
		lastCC = 0;
		maxCC = 0;
		if (!p.errors.isEmpty()) {
			for (String e : p.errors) Utils.log(false, "HCI205E", e);
			// the commands in error are bypassed with condition code 12, the others run
			maxCC = 12;
		}
		// Commands that parsed still run after errors, starting with MAXCC already at 12.
		run(p.amsOperations);
		Utils.goodBye(name, maxCC);
		// The highest condition code becomes the JVM exit status.
		System.exit(maxCC);
	}

	/** Runs the commands in order; MAXCC 16 ends the run. */
	static void run(List<UtilsParser.AMSOperation> ops) {
		for (UtilsParser.AMSOperation op : ops) {
			// The check comes before every operation, so a command ending with 16 or SET MAXCC=16
			// stops the rest. Inside an IF branch the recursive call returns, and the enclosing
			// loop then stops too.
			if (maxCC >= 16) return;
			if (op.isIf) {
				// Any name other than MAXCC tests LASTCC; e.g. IF LASTCC GT 4 with lastCC 8 runs
				// the THEN branch.
				int cc = "MAXCC".equals(op.ccName) ? maxCC : lastCC;
				// Branches run recursively and share the same static codes, so a nested command
				// updates lastCC and maxCC seen afterwards.
				run(compare(cc, op.ccOperator, op.ccValue) ? op.thenOperations : op.elseOperations);
			} else if (op.isSet) {
				if ("MAXCC".equals(op.ccName)) {
					// SET MAXCC may lower the highest code, e.g. SET MAXCC=0 after an error, while
					// SET LASTCC can only raise it.
					maxCC = op.ccValue;
				} else {
					lastCC = op.ccValue;
					if (lastCC > maxCC) maxCC = lastCC;
				}
			} else {
				Utils.log(false, "HCI204I", op.text);
				lastCC = doAMSOperation(op);
				if (lastCC > maxCC) maxCC = lastCC;
				Utils.log(false, "HCI001I", "FUNCTION COMPLETED, HIGHEST CONDITION CODE WAS " + lastCC);
			}
		}
	}

	/**
	 * EQ, and any operator not listed, falls through to equality.
	 */
	private static boolean compare(int cc, String operator, int value) {
		switch (operator) {
		case "NE": return cc != value;
		case "GT": return cc > value;
		case "GE": return cc >= value;
		case "LT": return cc < value;
		case "LE": return cc <= value;
		default: return cc == value;
		}
	}

	/**
	 * Runs one command.
	 * @return its condition code: 0 done, 4 warning, 8 entry not found, 12 not possible, 16 error
	 */
	public static int doAMSOperation(UtilsParser.AMSOperation op) {
		try {
			if (op.isDefine) {
				if (op.isGDG) return createGDG(op, false, null);
				if (op.isCluster || op.isNonVSAM) return define(op);
				// DEFINE AIX, PATH and ALIAS only log a warning and end with 4.
				Utils.log(false, "HCI001W", "DEFINE " + (op.isAIX ? "AIX" : op.isPath ? "PATH" : "ALIAS") + " " + op.outDSN + " HAS NO EFFECT");
				return 4;
			}
			if (op.isDelete) {
				int rc = delete(op.outDSN, op);
				// Every name is tried even after a failure, and the highest code wins: one deleted
				// (0) and one missing (8) gives 8.
				for (String more : op.moreDSNs) rc = Math.max(rc, delete(more, op));
				return rc;
			}
			if (op.isRepro || op.isPrint) return copy(op);
			if (op.isListcat) return listcat(op);
			if (op.isAlter) return alter(op);
			if (op.isVerify) {
				// VERIFY only checks that the entry exists: for a DD, that its path resolves;
				// otherwise that findDataset locates the name.
				if (op.inDD != null ? Utils.getDSNPath(op.inDD) != null : findDataset(op.outDSN) != null) return 0;
				Utils.log(false, "HCI001E", "ENTRY " + (op.inDD != null ? op.inDD : op.outDSN) + " NOT FOUND");
				return 12;
			}
			Utils.log(false, "HCI205E", "COMMAND " + op.command + " IS NOT SUPPORTED");
			return 12;
		} catch (IOException e) {
			Utils.log(false, "HCI001E", op.command + " FAILED: " + e.getMessage());
			return 12;
		} catch (RuntimeException e) {
			Utils.log(false, "HCI001E", op.command + " FAILED: " + e);
			return 16;
		}
	}

	// ------------------------------------------------------------------ datasets

	/** The path of a dataset in the data libraries, or null when none holds it. */
	static String findDataset(String dsn) {
		// Libraries and alternative name spellings are tried in order, and the first match wins; a
		// catalogued entry counts even without a file.
		for (String lib : Utils.DataLib(true)) {
			for (String alt : Utils.alternativeDSNPaths(dsn, false)) {
				File f = new File(lib, alt);
				if (f.exists() || DCB.exists(dsn, f.getPath())) return f.getPath();
			}
		}
		return null;
	}

	/** Where a new dataset goes: the first writable data library. */
	static String newDatasetPath(String dsn) throws IOException {
		for (String lib : Utils.DataLib(true)) {
			File d = new File(lib);
			// Only the first alternative path form is used for a new dataset.
			if (d.isDirectory() && d.canWrite()) return new File(d, Utils.alternativeDSNPaths(dsn, true)[0]).getPath();
		}
		// doAMSOperation turns this into condition code 12.
		throw new IOException("NO WRITABLE DATA LIBRARY FOR " + dsn);
	}

	private static boolean duplicate(String dsn) {
		// Logs the duplicate as a side effect, so callers only return 12.
		if (findDataset(dsn) == null) return false;
		Utils.log(false, "HCI001E", "DUPLICATE DATA SET NAME " + dsn);
		return true;
	}

	private static int define(UtilsParser.AMSOperation op) throws IOException {
		if (duplicate(op.outDSN)) return 12;
		String path = newDatasetPath(op.outDSN);
		File f = new File(path);
		// Parent directories and an empty file exist before the catalog entry is written.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		f.createNewFile();
		DCB dcb = DCBFactory.getInstance(op.outDSN, path, true);
		if (op.isCluster) {
			dcb.setOrganization(DCB.Organization.VS);
			// The ORGANIZATION value must name a DCB.Orientation constant; otherwise valueOf
			// throws, which ends the command with 16.
			dcb.setOrientation(DCB.Orientation.valueOf(op.organization));
			if (op.hasKeys) {
				dcb.setKeyLength(new Integer[] { op.keyLength });
				dcb.setKeyOffset(new Integer[] { op.keyOffset });
			}
			if (op.hasReuse) dcb.setReuse(true);
		} else {
			dcb.setOrganization(DCB.Organization.PS);
		}
		// RECORDSIZE sets the record format: equal sizes such as (80 80) give F with LRECL 80,
		// while (50 200) gives V with LRECL 200.
		if (op.recordMaximum > 0) {
			dcb.setRecordAverage(op.recordAverage);
			dcb.setRecordMaximum(op.recordMaximum);
			dcb.setLrecl(op.recordMaximum);
			dcb.setRecordFormat(op.recordAverage == op.recordMaximum ? DCB.RecordFormat.F : DCB.RecordFormat.V);
		}
		// An explicit RECORDFORMAT replaces the derived one. An invalid one unlocks the entry and
		// removes the new file before anything is saved.
		if (op.recordFormat != null) {
			try {
				dcb.setRecordFormat(op.recordFormat);
			} catch (DCB.InvalidDCBException e) {
				Utils.log(false, "HCI001E", "RECORDFORMAT " + op.recordFormat + " IS NOT VALID");
				dcb.unlockDCB();
				f.delete();
				return 12;
			}
		}
		dcb.saveDCB();
		dcb.unlockDCB();
		// an indexed or relative cluster starts as the empty file of the runtime's file support
		Dataset cluster = Dataset.of(dcb, path);
		if (cluster.isIndexed()) cluster.vsam(COBOLFile.Mode.WRITE).close();
		Utils.log(false, "HCI001I", (op.isCluster ? "CLUSTER " : "NONVSAM ") + op.outDSN + " DEFINED AT " + path);
		return 0;
	}

	/**
	 * Defines a GDG base: a directory of the data library (its generations are the GnnnnVnn files
	 * in it) catalogued with organization GDG and its LIMIT.
	 * @param isTape the base is on tape
	 * @param orientation orientation of the generations, null to leave it open
	 * @return 0 when defined, 12 when the name exists or the base cannot be made
	 */
	public static int createGDG(UtilsParser.AMSOperation op, Boolean isTape, DCB.Orientation orientation) {
		if (op.outDSN == null || op.outDSN.isEmpty()) {
			Utils.log(false, "HCI001E", "GDG NAME IS MISSING");
			return 12;
		}
		if (duplicate(op.outDSN)) return 12;
		try {
			String path = newDatasetPath(op.outDSN);
			File dir = new File(path);
			// mkdirs returns false for an existing directory, so one already there is reused; only
			// a failure with no directory left throws.
			if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("CANNOT CREATE " + path);
			DCB dcb = DCBFactory.getInstance(op.outDSN, path, true, isTape);
			dcb.setOrganization(DCB.Organization.GDG);
			if (op.hasLimit) dcb.setLimit(op.limit);
			if (orientation != null) dcb.setOrientation(orientation);
			// A base gets only LRECL and maximum record size from RECORDSIZE; its record format
			// stays unset.
			if (op.recordMaximum > 0) {
				dcb.setLrecl(op.recordMaximum);
				dcb.setRecordMaximum(op.recordMaximum);
			}
			dcb.saveDCB();
			dcb.unlockDCB();
			Utils.log(false, "HCI001I", "GDG " + op.outDSN + " DEFINED AT " + path + (op.hasLimit ? " LIMIT " + op.limit : ""));
			return 0;
		} catch (IOException e) {
			Utils.log(false, "HCI001E", "GDG " + op.outDSN + ": " + e.getMessage());
			return 12;
		}
	}

	private static int delete(String dsn, UtilsParser.AMSOperation op) {
		String path = findDataset(dsn);
		if (path == null) {
			Utils.log(false, "HCI001E", "ENTRY " + dsn + " NOT FOUND");
			return 8;
		}
		DCB dcb = DCBFactory.getInstance(dsn, path);
		// The catalog entry goes first, then the file, or a GDG base directory together with all
		// its generations.
		dcb.deleteDCB();
		dcb.unlockDCB();
		deleteAll(new File(path));
		Utils.log(false, "HCI001I", "ENTRY " + dsn + " DELETED");
		return 0;
	}

	private static void deleteAll(File f) {
		File[] content = f.listFiles();
		// Children are deleted first because File.delete fails on a non-empty directory; listFiles
		// gives null for a plain file, which ends the recursion.
		if (content != null) for (File c : content) deleteAll(c);
		f.delete();
	}

	private static int alter(UtilsParser.AMSOperation op) throws IOException {
		String path = findDataset(op.outDSN);
		if (path == null) {
			Utils.log(false, "HCI001E", "ENTRY " + op.outDSN + " NOT FOUND");
			return 8;
		}
		DCB dcb = DCBFactory.getInstance(op.outDSN, path, true);
		if (op.hasLimit) dcb.setLimit(op.limit);
		// Without NEWNAME only a LIMIT change is saved.
		if (op.newName == null) {
			dcb.saveDCB();
			dcb.unlockDCB();
			return 0;
		}
		if (duplicate(op.newName)) {
			dcb.unlockDCB();
			return 12;
		}
		File from = new File(path);
		// The new name is used directly as a file name in the same directory as the old one.
		File to = new File(from.getParentFile(), op.newName);
		// The attributes are captured before the entry is unlocked, and the old catalog entry is
		// then deleted through a fresh instance.
		DCB renamed = DCBFactory.getInstance(dcb);
		dcb.unlockDCB();
		DCB old = DCBFactory.getInstance(op.outDSN, path);
		old.deleteDCB();
		old.unlockDCB();
		// Entries without a file are only recatalogued. A failed rename throws after the old entry
		// is already gone, which ends with 12.
		if (from.exists() && !from.renameTo(to)) throw new IOException("CANNOT RENAME " + path);
		renamed.setDatasetName(op.newName);
		renamed.setDatasetNamePath(to.getPath());
		// The entry is loaded for the new path, the old attributes are merged in, and the new name
		// is set again so the saved entry carries it.
		renamed.loadDCB(true);
		renamed.merge(dcb);
		renamed.setDatasetName(op.newName);
		renamed.saveDCB();
		renamed.unlockDCB();
		Utils.log(false, "HCI001I", "ENTRY " + op.outDSN + " ALTERED TO " + op.newName);
		return 0;
	}

	// ------------------------------------------------------------------ LISTCAT

	private static int listcat(UtilsParser.AMSOperation op) {
		// The sorted map lists names in order, and the first library to supply a name keeps its
		// path.
		TreeMap<String, String[]> entries = new TreeMap<String, String[]>();
		for (String lib : Utils.DataLib(true)) {
			collect(new File(lib), entries);
		}
		int listed = 0;
		for (String dsn : entries.keySet()) {
			if (op.outDSN != null && !dsn.equalsIgnoreCase(op.outDSN)) continue;
			// LEVEL matches the level itself or names continuing it after a dot: LEVEL A.B lists
			// A.B and A.B.C but not A.BC. Names are upper-cased for the prefix test, but the level
			// is not.
			if (op.level != null && !(dsn.toUpperCase().startsWith(op.level + ".") || dsn.equalsIgnoreCase(op.level))) continue;
			String[] e = entries.get(dsn);
			// A missing dsorg counts as PS and is listed as NONVSAM.
			String org = e[1] == null ? "PS" : e[1].toUpperCase();
			String kind = org.equals("VS") ? "CLUSTER" : org.equals("GDG") ? "GDG BASE" : "NONVSAM";
			Utils.SYSPRINT.println(String.format("%-9s------- %s", kind, dsn));
			if (op.hasAll) {
				DCB dcb = DCBFactory.getInstance(dsn, e[0]);
				dcb.loadDCB(false);
				Utils.SYSPRINT.println("     PATH-------" + e[0]);
				Utils.SYSPRINT.println("     " + dcb);
			}
			listed++;
		}
		// Only a named entry that is missing gives 4; a LEVEL with no match still returns 0, with
		// a count of 0.
		if (op.outDSN != null && listed == 0) {
			Utils.log(false, "HCI001E", "ENTRY " + op.outDSN + " NOT FOUND");
			return 4;
		}
		Utils.SYSPRINT.println("     THE NUMBER OF ENTRIES PROCESSED WAS " + listed);
		return 0;
	}

	/** Dataset name to {path, dsorg} for the catalog (.dcb) of a directory and its subdirectories. */
	private static void collect(File dir, TreeMap<String, String[]> entries) {
		File cat = new File(dir, ".dcb");
		if (cat.canRead()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(cat)) {
				p.load(in);
			} catch (IOException e) {
				// An unreadable catalog skips this directory's files and subdirectories as well.
				return;
			}
			for (String key : p.stringPropertyNames()) {
				// Catalog keys are "<dsn>-<attribute>", split at the last dash: "A.B-dsorg" gives
				// A.B and its dsorg. Keys with no dash or a leading dash are skipped.
				int dash = key.lastIndexOf('-');
				if (dash <= 0) continue;
				String dsn = key.substring(0, dash);
				File f = new File(dir, dsn);
				// The path is the dataset's own file when it exists, otherwise the catalog's
				// directory.
				String[] e = entries.computeIfAbsent(dsn, k -> new String[] { (f.exists() ? f : dir).getPath(), null });
				if (key.endsWith("-dsorg")) e[1] = p.getProperty(key);
			}
		}
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			// Hidden files, the .dcb catalog among them, are never listed.
			if (f.getName().startsWith(".")) continue;
			if (f.isDirectory()) collect(f, entries);
			else entries.putIfAbsent(f.getName(), new String[] { f.getPath(), null });
		}
	}

	// ------------------------------------------------------------------ REPRO and PRINT

	private static int copy(UtilsParser.AMSOperation op) throws IOException {
		Dataset in = op.inDD != null ? Dataset.ofDD(op.inDD) : Dataset.ofDSN(op.inDSN);
		if (in == null) {
			Utils.log(false, "HCI001E", "INPUT " + (op.inDD != null ? "DD " + op.inDD : op.inDSN) + " NOT FOUND");
			return 12;
		}
		Dataset out = null;
		if (op.isRepro) {
			// PRINT has no output dataset and sends records to SYSPRINT.
			out = op.outDD != null ? Dataset.ofDD(op.outDD) : Dataset.ofDSN(op.outDSN);
			if (out == null) {
				Utils.log(false, "HCI001E", "OUTPUT " + (op.outDD != null ? "DD " + op.outDD : op.outDSN) + " NOT FOUND");
				return 12;
			}
		}
		Charset cs = charset();
		// seq counts every record read and is printed as the sequence number; n counts the records
		// copied or printed.
		long n = 0, seq = 0;
		RecordReader r = in.reader();
		// REUSE replaces the contents, and indexed clusters are opened READWRITE. A sequential
		// target opened with WRITE is truncated unless its DD has DISP=MOD.
		RecordWriter w = out == null ? null : out.writer(op.hasReuse ? COBOLFile.Mode.REMOVEWRITE
				: out.isIndexed() ? COBOLFile.Mode.READWRITE : COBOLFile.Mode.WRITE);
		try {
			byte[] rec;
			while ((rec = r.read()) != null) {
				seq++;
				// SKIP(2) COUNT(3) over ten records handles records 3 to 5; a negative count means
				// no limit.
				if (seq <= op.skip) continue;
				if (op.count >= 0 && n >= op.count) break;
				n++;
				if (w != null) {
					w.write(rec);
				} else {
					print(seq, rec, op.printFormat, cs);
				}
			}
		} finally {
			// Both files are closed even when a read or write fails.
			r.close();
			if (w != null) w.close();
		}
		Utils.log(false, "HCI001I", "NUMBER OF RECORDS PROCESSED WAS " + n);
		return 0;
	}

	private static void print(long seq, byte[] rec, String format, Charset cs) {
		Utils.SYSPRINT.println("RECORD SEQUENCE NUMBER - " + seq);
		// Any format other than HEX or DUMP prints the record decoded with the charset.
		if (!"HEX".equals(format) && !"DUMP".equals(format)) {
			Utils.SYSPRINT.println(new String(rec, cs));
			return;
		}
		// Prints 32 bytes per line after a six-digit hex offset, with a space every 4 bytes: a
		// 40-byte record gives lines at 000000 and 000020. DUMP pads the hex part to 82 characters
		// and adds the characters between asterisks.
		for (int off = 0; off < rec.length; off += 32) {
			StringBuilder hex = new StringBuilder(String.format("%06X ", off));
			StringBuilder chr = new StringBuilder();
			for (int i = off; i < Math.min(off + 32, rec.length); i++) {
				if ((i - off) % 4 == 0) hex.append(' ');
				hex.append(String.format("%02X", rec[i] & 0xff));
				// Bytes are signed, so 0x80 and above fail the test and print as dots, whatever
				// the charset.
				chr.append(rec[i] >= 0x20 && rec[i] < 0x7f ? (char) rec[i] : '.');
			}
			Utils.SYSPRINT.println("DUMP".equals(format) ? String.format("%-82s *%s*", hex, chr) : hex.toString());
		}
	}

	private static Charset charset() {
		// A missing, empty or unknown ebp.charset name falls back to the platform default.
		String cs = System.getProperty("ebp.charset");
		try {
			if (cs != null && !cs.isEmpty()) return Charset.forName(cs);
		} catch (Exception e) {
			// unknown charset: default
		}
		return Charset.defaultCharset();
	}

	interface RecordReader {
		byte[] read() throws IOException;
		void close() throws IOException;
	}

	interface RecordWriter {
		void write(byte[] record) throws IOException;
		void close() throws IOException;
	}

	/** A dataset to copy: its file, its catalog entry and the DD attributes given for it. */
	static class Dataset {
		String path;
		/**
		 * DD name in lower case, used as the prefix of system properties such as "<dd>.recfm";
		 * null when the dataset came from a name or a DCB.
		 */
		String dd;
		DCB dcb;

		static Dataset ofDD(String dd) {
			String path = Utils.getDSNPath(dd);
			if (path == null) return null;
			Dataset d = new Dataset();
			d.dd = dd.toLowerCase();
			// Only the part before the first '+' is used, and leading upper-case prefixes ending
			// in ':' are stripped from the file path: "AB:CD:x/y" gives "x/y". The DCB is looked
			// up by the unstripped path.
			d.path = path.split("\\+")[0].replaceFirst("^([A-Z][A-Z0-9]+:)+", "");
			d.dcb = DCBFactory.getInstance(null, path.split("\\+")[0]);
			d.dcb.loadDCB(false);
			return d;
		}

		/**
		 * The DCB is used as given and not reloaded, and there are no DD properties.
		 */
		static Dataset of(DCB dcb, String path) {
			Dataset d = new Dataset();
			d.path = path;
			d.dcb = dcb;
			return d;
		}

		static Dataset ofDSN(String dsn) {
			String path = findDataset(dsn);
			if (path == null) return null;
			Dataset d = new Dataset();
			d.path = path;
			d.dcb = DCBFactory.getInstance(dsn, path);
			d.dcb.loadDCB(false);
			return d;
		}

		private String ddProperty(String key) {
			return dd == null ? null : System.getProperty(dd + "." + key);
		}

		/** Record length of fixed records, 0 for line or variable records. */
		int fixedLength() {
			String recfm = ddProperty("recfm");
			// DD settings take precedence: RECFM V.. or LSEQ means no fixed length. Otherwise
			// RECFM F.. with LRECL=80 gives 80, and with no DD RECFM the catalog's format decides.
			// A non-numeric LRECL throws NumberFormatException.
			if (recfm != null && (recfm.toLowerCase().startsWith("v") || recfm.equalsIgnoreCase("lseq"))) return 0;
			if (dcb.isOrientation(DCB.Orientation.LINESEQUENTIAL)) return 0;
			String lrecl = ddProperty("lrecl");
			Integer len = lrecl != null ? Integer.valueOf(lrecl.trim()) : dcb.getLrecl();
			boolean fixed = (recfm != null && recfm.toLowerCase().startsWith("f"))
					|| (recfm == null && dcb.getRecordFormat() != null && dcb.isFixed());
			return fixed && len != null ? len : 0;
		}

		/** Size of the record descriptor word of variable records, 0 for none. */
		int rdwSize() {
			// SYNC datasets use 2-byte descriptors, IBMV and IBMVB use 4-byte ones; in both cases
			// the length sits big-endian in the first two bytes.
			if (dcb.hasProtocol(DCB.Protocol.SYNC)) return 2;
			if (dcb.hasProtocol(DCB.Protocol.IBMV) || dcb.hasProtocol(DCB.Protocol.IBMVB)) return 4;
			return 0;
		}

		boolean isIndexed() {
			// Only VS clusters with INDEXED or NUMBERED orientation go through COBOLFile; other
			// clusters are read as plain files.
			return dcb.isOrganization(DCB.Organization.VS)
					&& (dcb.isOrientation(DCB.Orientation.INDEXED) || dcb.isOrientation(DCB.Orientation.NUMBERED));
		}

		/** A VSAM cluster through COBOLFile, reading and writing. */
		private VsamFile vsam(COBOLFile.Mode mode) throws IOException {
			COBOLFile f = new COBOLFile(dcb);
			if (!f.open(mode, Boolean.FALSE)) throw new IOException("CANNOT OPEN " + dcb.getDatasetName());
			return new VsamFile(f);
		}

		RecordReader reader() throws IOException {
			if (isIndexed()) return vsam(COBOLFile.Mode.READ);
			final InputStream in = new BufferedInputStream(new FileInputStream(path));
			final int fixed = fixedLength();
			final int rdw = rdwSize();
			return new RecordReader() {
				public byte[] read() throws IOException {
					if (rdw > 0) {
						byte[] head = new byte[rdw];
						if (!readFully(in, head)) return null;
						// The length includes the descriptor: bytes 0x00 0x54 with a 4-byte RDW
						// give 84 - 4 = 80 data bytes. A length below the descriptor size gives an
						// empty record.
						int len = ((head[0] & 0xff) << 8 | (head[1] & 0xff)) - rdw;
						byte[] rec = new byte[Math.max(len, 0)];
						if (!readFully(in, rec)) throw new EOFException("SHORT RECORD");
						return rec;
					}
					if (fixed > 0) {
						byte[] rec = new byte[fixed];
						int got = 0, c;
						while (got < fixed && (c = in.read(rec, got, fixed - got)) > 0) got += c;
						// A short last block is returned shorter: 170 bytes at LRECL 80 read as
						// 80, 80 and 10.
						if (got == 0) return null;
						return got == fixed ? rec : java.util.Arrays.copyOf(rec, got);
					}
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					int c;
					while ((c = in.read()) >= 0 && c != '\n') line.write(c);
					// An empty line between two newlines is still returned as an empty record;
					// only an end of stream with no bytes ends the reading.
					if (c < 0 && line.size() == 0) return null;
					byte[] rec = line.toByteArray();
					// A CRLF line ending loses its carriage return as well.
					if (rec.length > 0 && rec[rec.length - 1] == '\r') rec = java.util.Arrays.copyOf(rec, rec.length - 1);
					return rec;
				}
				public void close() throws IOException {
					in.close();
				}
			};
		}

		/** @param mode WRITE from the start; EXTEND or READWRITE after the records there (and DISP=MOD) */
		RecordWriter writer(COBOLFile.Mode mode) throws IOException {
			if (isIndexed()) return vsam(mode);
			boolean append = mode == COBOLFile.Mode.EXTEND || mode == COBOLFile.Mode.READWRITE
					|| (dd != null && Utils.getDisp(dd) == Utils.Disp.MOD);
			final OutputStream out = new BufferedOutputStream(new FileOutputStream(path, append));
			final int fixed = fixedLength();
			final int rdw = rdwSize();
			return new RecordWriter() {
				public void write(byte[] rec) throws IOException {
					if (rdw > 0) {
						int len = rec.length + rdw;
						byte[] head = new byte[rdw];
						// Only the low 16 bits of the length are stored, and any further
						// descriptor bytes stay zero.
						head[0] = (byte) (len >> 8);
						head[1] = (byte) len;
						out.write(head);
						out.write(rec);
					} else if (fixed > 0) {
						byte[] r = java.util.Arrays.copyOf(rec, fixed);
						// Shorter records are padded with the byte 0x20; longer ones are cut to
						// the fixed length.
						for (int i = rec.length; i < fixed; i++) r[i] = ' ';
						out.write(r);
					} else {
						out.write(rec);
						// Line records are always ended by a single '\n'.
						out.write('\n');
					}
				}
				public void close() throws IOException {
					out.close();
				}
			};
		}
	}

	/**
	 * Writes the sources one after the other into dest in the record format of the first source
	 * (see Utils.mergeDifferentFiles).
	 */
	static void mergeDifferentFiles(File dest, List<DCB> dcbs, File[] sources) throws IOException {
		// The output follows the first DCB and, having no DD, is truncated. Each source uses the
		// DCB at its own index, or the last one when there are fewer: with three sources and two
		// DCBs, the third uses the second.
		RecordWriter w = Dataset.of(dcbs.get(0), dest.getPath()).writer(COBOLFile.Mode.WRITE);
		try {
			for (int i = 0; i < sources.length; i++) {
				RecordReader r = Dataset.of(dcbs.get(Math.min(i, dcbs.size() - 1)), sources[i].getPath()).reader();
				try {
					byte[] rec;
					while ((rec = r.read()) != null) w.write(rec);
				} finally {
					r.close();
				}
			}
		} finally {
			w.close();
		}
	}

	private static boolean readFully(InputStream in, byte[] b) throws IOException {
		int got = 0, c;
		while (got < b.length && (c = in.read(b, got, b.length - got)) > 0) got += c;
		// Returns false only when the stream ends before any byte; a partly filled buffer throws,
		// and an empty buffer returns true without reading.
		if (got == 0 && b.length > 0) return false;
		if (got < b.length) throw new EOFException("SHORT RECORD");
		return true;
	}

	/** A VSAM cluster opened through COBOLFile. */
	static class VsamFile implements RecordReader, RecordWriter {
		private final COBOLFile file;

		VsamFile(COBOLFile file) {
			this.file = file;
		}

		public byte[] read() {
			return file.read();
		}

		public void write(byte[] record) throws IOException {
			// A false result from COBOLFile.write becomes an IOException, which ends the command
			// with 12.
			if (!file.write(record)) throw new IOException("CANNOT WRITE TO " + file.getDCB().getDatasetName());
		}

		public void close() {
			file.close();
		}
	}
}
