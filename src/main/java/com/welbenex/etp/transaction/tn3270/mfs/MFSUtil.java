/*
 * Turns MFS source files into Format objects in three passes. readStatements joins continued lines
 * and splits each statement into label, operation, positional operands and keywords. expandDo
 * unrolls DO ... ENDDO blocks. readMFSDescription then walks the statements, keeping the FMT block
 * and the MSG block that are open at the moment and adding device and message fields to them. Only
 * after the whole source is read does link attach each message to the format its SOR names, so a
 * message may come before its format. A Report per source counts errors, and any error makes that
 * source yield null.
 */
package com.welbenex.etp.transaction.tn3270.mfs;

import com.welbenex.pgm.sort.SortUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads MFS source (the statements FMT, DEV, DIV, DPAGE, DFLD, DO, ENDDO, FMTEND, MSG, SEG, MFLD,
 * MSGEND and END in assembler layout: label from column 1, a non-blank column 72 continues the
 * statement on the next line, '*' in column 1 starts a comment) into screen formats,
 * keyed by the names of their output messages. Errors are logged and make the source unusable;
 * warnings are logged and the source is used.
 */
public final class MFSUtil {

	/**
	 * Shared by readMFSDescriptions and every Report it creates, so all problems of a folder scan
	 * go to this one logger.
	 */
	private static final Logger LOG = Logger.getLogger("mfs");

	private static final int ROWS = 24;
	private static final int COLUMNS = 80;
	/**
	 * Zero-based index of column 72, the continuation column; it is also the number of columns 1
	 * to 71 that field keeps.
	 */
	private static final int CONTINUATION_COLUMN = 71;

	/**
	 * Operations skipped without a warning. Anything not in this list and not handled by
	 * readMFSDescription draws an "not known" warning instead.
	 */
	private static final List<String> IGNORED = Arrays.asList("PRINT", "SPACE", "EJECT", "TITLE", "ALPHA",
			"COPY", "EQU", "STACK", "UNSTACK", "RESCAN", "LPAGE", "PASSWORD", "PPAGE", "TABLE", "IF",
			"TABLEEND", "RCD", "PD", "PDB", "PDBEND", "DIV");

	private MFSUtil() {
	}

	/** One statement: its label, operation and operands, and the line where it starts. */
	private static final class Statement {
		/**
		 * Line where the statement starts, even when it was continued over later lines. Copies
		 * made by repeat keep it, so a problem in a repeated body is reported at the body's own
		 * line.
		 */
		final int line;
		final String label;
		final String op;
		/**
		 * Operands without a keyword, in source order, such as a literal or a (name,value) list.
		 */
		final List<String> positional = new ArrayList<String>();
		/**
		 * Keywords uppercased, values as written, in source order; for example POS=(5,10) is
		 * stored as POS -> "(5,10)".
		 */
		final Map<String, String> keywords = new LinkedHashMap<String, String>();

		Statement(int line, String label, String op) {
			this.line = line;
			this.label = label;
			this.op = op;
		}

		Statement copy(String newLabel) {
			Statement copy = new Statement(line, newLabel, op);
			copy.positional.addAll(positional);
			copy.keywords.putAll(keywords);
			return copy;
		}
	}

	/** Collects the problems of one source. */
	private static final class Report {
		final String file;
		final Logger logger;
		/**
		 * Only errors are counted; readMFSDescription drops the source when this is above zero,
		 * while warnings leave it usable.
		 */
		int errors;

		Report(String file, Logger logger) {
			this.file = file;
			this.logger = logger;
		}

		void error(int line, String message) {
			errors++;
			logger.log(Level.SEVERE, file + ":" + line + ": error: " + message);
		}

		void warning(int line, String message) {
			logger.log(Level.WARNING, file + ":" + line + ": warning: " + message);
		}
	}

	/**
	 * Reads the MFS sources of every folder (or file) named, in name order. A source with errors is
	 * left out and logged.
	 */
	public static Map<String, Format[]> readMFSDescriptions(List<String> paths) {
		// Output message names map to formats, so a later file defining the same output message
		// replaces an earlier one through putAll.
		Map<String, Format[]> result = new HashMap<String, Format[]>();
		for (String path : paths) {
			File dir = new File(path);
			// A path that is a plain file is read as a one-file list.
			File[] files = dir.isDirectory() ? dir.listFiles(File::isFile) : new File[] {dir};
			if (files == null || !dir.exists()) {
				LOG.log(Level.WARNING, "MFS folder " + path + " not found");
				continue;
			}
			// File ordering makes the order of reading, and so which file wins a duplicate message
			// name, the same on every scan.
			Arrays.sort(files);
			for (File file : files) {
				try {
					Map<String, Format[]> read = readMFSDescription(file, LOG);
					if (read == null) {
						LOG.log(Level.WARNING, file + " left out: MFS source with errors");
					} else {
						result.putAll(read);
					}
				} catch (IOException e) {
					LOG.log(Level.WARNING, "can't read " + file, e);
				}
			}
		}
		return result;
	}

	/**
	 * Reads one MFS source.
	 *
	 * @return the formats by the names of their output messages, or null when the source has
	 *         errors (all of them logged)
	 */
	public static Map<String, Format[]> readMFSDescription(File file, Logger logger) throws IOException {
		Report report = new Report(file.getName(), logger);
		// DO blocks are unrolled before the main walk, so the walk never sees DO or ENDDO.
		List<Statement> statements = expandDo(readStatements(file, report), report);

		Map<String, Format> formats = new LinkedHashMap<String, Format>();
		Map<MSG, Statement> messages = new LinkedHashMap<MSG, Statement>();
		Format format = null;
		MSG msg = null;
		// Kept so that a missing FMTEND or MSGEND can be reported at the last statement read.
		int lastLine = 0;
		for (Statement st : statements) {
			lastLine = st.line;
			String op = st.op;
			if ("END".equals(op)) {
				// Statements after END are never looked at.
				break;
			}
			if (IGNORED.contains(op)) {
				continue;
			}
			if ("FMT".equals(op) || "MSG".equals(op)) {
				// Starting a new block while one is open is an error; the open block is simply
				// closed, and a format already stored in formats stays there.
				if (format != null || msg != null) {
					report.error(st.line, op + " before " + (format != null ? "FMTEND" : "MSGEND"));
					format = null;
					msg = null;
				}
				if (st.label == null) {
					report.error(st.line, op + " without a name");
				} else if ("FMT".equals(op)) {
					// The duplicate is still stored and replaces the first, but the error already
					// makes the source yield null.
					if (formats.containsKey(st.label)) {
						report.error(st.line, "format " + st.label + " defined twice");
					}
					format = new Format(st.label);
					formats.put(st.label, format);
				} else {
					msg = message(st, report);
					if (msg != null) {
						messages.put(msg, st);
					}
				}
			} else if ("DEV".equals(op) || "DPAGE".equals(op) || "DFLD".equals(op) || "FMTEND".equals(op)) {
				if (format == null) {
					report.error(st.line, op + " outside FMT ... FMTEND");
				} else if ("DEV".equals(op)) {
					device(st, report);
				} else if ("DPAGE".equals(op)) {
					cursor(format, st, report);
				} else if ("DFLD".equals(op)) {
					deviceField(format, st, report);
				} else {
					format = null;
				}
			} else if ("SEG".equals(op) || "MFLD".equals(op) || "MSGEND".equals(op)) {
				if (msg == null) {
					report.error(st.line, op + " outside MSG ... MSGEND");
				} else if ("SEG".equals(op)) {
					String graphic = st.keywords.get("GRAPHIC");
					if (graphic != null) {
						// Any GRAPHIC value other than YES sets false; without the keyword the
						// message keeps its setting.
						msg.setGraphic("YES".equals(graphic));
					}
				} else if ("MFLD".equals(op)) {
					messageField(msg, st, report);
				} else {
					// A message whose every MFLD was rejected or skipped also ends up here with no
					// fields.
					if (msg.getMFields().isEmpty()) {
						report.error(st.line, "message " + msg.getName() + " has no MFLD");
					}
					msg = null;
				}
			} else {
				report.warning(st.line, "statement " + op + " not known, left out");
			}
		}
		if (format != null) {
			report.error(lastLine, "FMTEND of format " + format.getName() + " missing");
		}
		if (msg != null) {
			report.error(lastLine, "MSGEND of message " + msg.getName() + " missing");
		}

		Map<String, Format[]> result = new HashMap<String, Format[]>();
		// Linking runs only now, once every FMT of the source is known; messages are linked in the
		// order their MSG statements appear.
		for (Map.Entry<MSG, Statement> entry : messages.entrySet()) {
			link(entry.getKey(), entry.getValue(), formats, result, report);
		}
		return report.errors > 0 ? null : result;
	}

	/**
	 * Ties a message to the format named first in its SOR. An MFLD named after a DFLD and given no
	 * LTH takes the DFLD length, plus 2 when getAttrYes holds: a DFLD with LTH=10 gives 12. Any
	 * field still at length 0, including literals without LTH or labels with no matching DFLD, is
	 * an error. Input messages are added to their format but only output messages appear in the
	 * result.
	 */
	private static void link(MSG msg, Statement st, Map<String, Format> formats, Map<String, Format[]> result,
			Report report) {
		String sor = first(st.keywords.get("SOR"));
		Format format = formats.get(sor);
		if (format == null) {
			report.error(st.line, "format " + sor + " of message " + msg.getName() + " not defined");
			return;
		}
		for (MField field : msg.getMFields()) {
			if (field.hasLabel()) {
				DField dfield = format.getDField(field.getLabel());
				if (dfield == null) {
					report.warning(st.line, "message " + msg.getName() + ": field " + field.getLabel()
							+ " is no DFLD of format " + sor);
				} else if (field.getLength() == 0) {
					field.setLength(dfield.getLength() + (field.getAttrYes() ? 2 : 0));
				}
			}
			if (field.getLength() == 0) {
				report.error(st.line, "message " + msg.getName() + ": field " + field.getLabel() + " has no length");
			}
		}
		format.addMessage(msg);
		if (msg.getType() == MSG.Type.output) {
			// A later output message of the same name within one source replaces this entry.
			result.put(msg.getName(), new Format[] {format});
		}
	}

	private static MSG message(Statement st, Report report) {
		String type = st.keywords.get("TYPE");
		// TYPE is compared as written, so TYPE=(INPUT) is rejected.
		if (!"INPUT".equals(type) && !"OUTPUT".equals(type)) {
			report.error(st.line, "MSG " + st.label + " needs TYPE=INPUT or TYPE=OUTPUT");
			return null;
		}
		if (first(st.keywords.get("SOR")) == null) {
			report.error(st.line, "MSG " + st.label + " needs SOR=(format)");
			return null;
		}
		return new MSG(st.label, "INPUT".equals(type) ? MSG.Type.input : MSG.Type.output);
	}

	private static void device(Statement st, Report report) {
		String type = first(st.keywords.get("TYPE"));
		// Only a warning: TYPE=3270-A2 and TYPE=(3270,2) both pass, any other type is read the
		// same way.
		if (type == null || !type.startsWith("3270")) {
			report.warning(st.line, "device TYPE=" + type + ": the formats are shown on 3270 terminals");
		}
	}

	private static void cursor(Format format, Statement st, Report report) {
		String cursor = st.keywords.get("CURSOR");
		if (cursor != null) {
			// CURSOR=((5,21,NAME)) gives "(5,21,NAME)" through first, then 5, 21 and NAME through
			// list; the name is not used.
			List<String> pos = list(first(cursor));
			int[] rc = position(pos, st, report);
			if (rc != null) {
				// The position is used as given, unlike Format.setCursor(name,row,column), which
				// adds one column.
				format.setCursor(CursorPosition.fromFMT(rc[0], rc[1]));
			}
		}
	}

	private static void deviceField(Format format, Statement st, Report report) {
		// A first operand starting with a quote is the literal; otherwise the statement label
		// names an input or output field.
		String literal = st.positional.isEmpty() ? null : st.positional.get(0);
		DField field;
		if (literal != null && literal.startsWith("'")) {
			if (literal.length() <= 2) {
				report.error(st.line, "empty literal");
				return;
			}
			// The MFS doubled quote becomes one and the quotes are put back: 'IT''S' is passed on
			// as 'IT'S'.
			field = DField.createByLiteral("'" + literal.substring(1, literal.length() - 1).replace("''", "'") + "'");
			if (st.label != null) {
				field.setName(st.label);
			}
		} else if (st.label == null) {
			report.error(st.line, "DFLD needs a name or a literal");
			return;
		} else {
			field = DField.createByLabel(st.label);
			if (!st.keywords.containsKey("LTH")) {
				report.error(st.line, "DFLD " + st.label + " needs LTH=");
				return;
			}
			Integer length = number(st.keywords.get("LTH"), "LTH", st, report);
			if (length == null) {
				return;
			}
			field.setLength(length);
		}
		String pos = st.keywords.get("POS");
		if (pos == null) {
			report.error(st.line, "DFLD needs POS=(row,column)");
			return;
		}
		int[] rc = position(list(pos), st, report);
		if (rc == null) {
			return;
		}
		// POS gives where the data starts, and the attribute byte needs the column before it, so
		// column 1 cannot hold data.
		if (rc[1] < 2) {
			report.error(st.line, "column " + rc[1] + ": the attribute byte takes the column before the data");
			return;
		}
		// Counts the zero-based data start plus the length against the 1920 screen positions:
		// POS=(24,75) with LTH=6 gives 1914 + 6 = 1920 and passes, LTH=7 is an error.
		if ((rc[0] - 1) * COLUMNS + rc[1] - 1 + field.getLength() > ROWS * COLUMNS) {
			report.error(st.line, "field ends outside the screen");
			return;
		}
		field.setRow(rc[0]);
		// Fields are stored at their attribute byte column, which is one left of POS.
		field.setColumn(rc[1] - 1);
		attributes(field, st, report);
		if (field.hasName() && format.getDField(field.getName()) != null) {
			report.warning(st.line, "DFLD " + field.getName() + " defined twice");
		}
		// Address of the attribute byte, the same basis as otherStart, so both spans run from
		// attribute byte through data.
		int start = (rc[0] - 1) * COLUMNS + rc[1] - 2;
		for (java.util.Iterator<DField> it = format.getDFields(); it.hasNext();) {
			DField other = it.next();
			int otherStart = (other.getRow() - 1) * COLUMNS + other.getColumn() - 1;
			// The spans are compared with their ends included: a field with its attribute at
			// address 100 and length 5 reaches 105, so a new field whose attribute sits at 105 is
			// reported as overlapping. Overlap is only a warning and the field is still added.
			if (start <= otherStart + other.getLength() && otherStart <= start + field.getLength()) {
				report.warning(st.line, "field overlaps the field at row " + other.getRow() + " column "
						+ (other.getColumn() + 1));
			}
		}
		format.addField(field);
	}

	private static void attributes(DField field, Statement st, Report report) {
		String attr = st.keywords.get("ATTR");
		if (attr != null) {
			for (String value : list(attr)) {
				// NOPROT, ALPHA, NORM and an empty element are accepted and change nothing.
				switch (value) {
				case "PROT":
					field.addAttribute(DField.PROT);
					break;
				case "NUM":
					field.addAttribute(DField.NUM);
					break;
				case "HI":
					field.addAttribute(DField.HI);
					break;
				case "NODISP":
					field.addAttribute(DField.NODISP);
					break;
				case "MOD":
					field.addAttribute(DField.MOD);
					break;
				case "NOPROT":
				case "ALPHA":
				case "NORM":
				case "":
					break;
				default:
					report.warning(st.line, "ATTR " + value + " not known, left out");
				}
			}
		}
		String eattr = st.keywords.get("EATTR");
		if (eattr != null) {
			for (String value : list(eattr)) {
				// Colours replace each other, so the last one listed is kept; each highlight adds
				// ATTR_EXT before its own value.
				switch (value) {
				case "BLUE":
					field.setForeground(DField.BLUE);
					break;
				case "RED":
					field.setForeground(DField.RED);
					break;
				case "PINK":
					field.setForeground(DField.PINK);
					break;
				case "GREEN":
					field.setForeground(DField.GREEN);
					break;
				case "TURQ":
					field.setForeground(DField.TURQUOISE);
					break;
				case "YELLOW":
					field.setForeground(DField.YELLOW);
					break;
				case "NEUTRAL":
					field.setForeground(DField.NEUTRAL);
					break;
				case "HBLINK":
					field.addExtendetAttributes(DField.ATTR_EXT);
					field.addExtendetAttributes(DField.EXT_BLINK);
					break;
				case "HREV":
					field.addExtendetAttributes(DField.ATTR_EXT);
					field.addExtendetAttributes(DField.EXT_REVERSE);
					break;
				case "HUL":
					field.addExtendetAttributes(DField.ATTR_EXT);
					field.addExtendetAttributes(DField.EXT_UNDER);
					break;
				case "":
					break;
				default:
					report.warning(st.line, "EATTR " + value + " not known, left out");
				}
			}
		}
	}

	private static void messageField(MSG msg, Statement st, Report report) {
		if (st.positional.isEmpty()) {
			report.error(st.line, "MFLD needs a field name or a literal");
			return;
		}
		String operand = st.positional.get(0);
		MField field;
		// A literal MFLD keeps its quotes as written, unlike a DFLD literal.
		if (operand.startsWith("'")) {
			if (operand.length() <= 2) {
				report.error(st.line, "empty literal");
				return;
			}
			field = MField.createByLiteral(operand);
		} else {
			List<String> parts = list(operand);
			// An operand such as (,SCA) has an empty field name and is skipped with a warning.
			if (parts.get(0).isEmpty()) {
				report.warning(st.line, "MFLD without a device field (system control area) left out");
				return;
			}
			field = MField.createByLabel(parts.get(0));
			if (parts.size() > 1) {
				String value = parts.get(1);
				// A quoted value becomes the field's string value without its quotes and with ''
				// turned into '; anything else must be a SystemLiteral constant name.
				if (value.startsWith("'") && value.length() > 2) {
					field.setStringValue(value.substring(1, value.length() - 1).replace("''", "'"));
				} else {
					try {
						field.setSystemLiteral(MField.SystemLiteral.valueOf(value));
					} catch (IllegalArgumentException e) {
						report.error(st.line, "system literal " + value + " not known");
					}
				}
			}
		}
		List<String> attr = list(st.keywords.get("ATTR"));
		if (!attr.isEmpty()) {
			// Only the first ATTR element is passed on.
			field.setAttrYes(attr.get(0));
		}
		if (st.keywords.containsKey("LTH")) {
			Integer length = number(st.keywords.get("LTH"), "LTH", st, report);
			if (length != null) {
				// with ATTR=YES the two attribute bytes come before the data
				field.setLength(length + (field.getAttrYes() ? 2 : 0));
			}
		}
		// A duplicate name is only warned about; both fields stay in the message.
		if (field.hasLabel() && msg.getMField(field.getLabel()) != null) {
			report.warning(st.line, "MFLD " + field.getLabel() + " twice in message " + msg.getName());
		}
		msg.addField(field);
	}

	/** Repeats the statements between DO n and ENDDO n times, names suffixed 01, 02 ... */
	private static List<Statement> expandDo(List<Statement> statements, Report report) {
		// Statements are copied through, with ENDDO outside a block reported and each DO block
		// replaced by its repeated body.
		List<Statement> result = new ArrayList<Statement>();
		for (int i = 0; i < statements.size(); i++) {
			Statement st = statements.get(i);
			if ("ENDDO".equals(st.op)) {
				report.error(st.line, "ENDDO without DO");
			} else if (!"DO".equals(st.op)) {
				result.add(st);
			} else {
				int end = i + 1;
				// The body ends at the first ENDDO, whatever lies between.
				while (end < statements.size() && !"ENDDO".equals(statements.get(end).op)) {
					end++;
				}
				Integer count = st.positional.isEmpty() ? null : number(st.positional.get(0), "DO count", st, report);
				if (end == statements.size()) {
					report.error(st.line, "DO without ENDDO");
				} else if (count != null) {
					// The second DO operand is the row step between repetitions, 1 when absent. DO
					// 3,2 shifts the body's DFLD rows by 0, 2 and 4 and suffixes names with 01, 02
					// and 03.
					Integer lines = st.positional.size() > 1 ? number(st.positional.get(1), "DO lines", st, report) : Integer.valueOf(1);
					for (int n = 1; n <= count; n++) {
						String suffix = String.format("%02d", n);
						for (Statement body : statements.subList(i + 1, end)) {
							result.add(repeat(body, suffix, (n - 1) * (lines == null ? 1 : lines)));
						}
					}
				}
				// Resumes after the ENDDO whether or not the block was repeated.
				i = end;
			}
		}
		return result;
	}

	/**
	 * Copies one body statement for one repetition: the label gets the suffix, a DFLD's POS row is
	 * moved by rowOffset, and an MFLD's field name is suffixed. MFLD (NAME,'X') with suffix 02
	 * becomes (NAME02,'X'), while a literal MFLD is copied unchanged.
	 */
	private static Statement repeat(Statement st, String suffix, int rowOffset) {
		Statement copy = st.copy(st.label == null ? null : st.label + suffix);
		if ("DFLD".equals(st.op) && st.keywords.containsKey("POS")) {
			List<String> pos = list(st.keywords.get("POS"));
			try {
				pos.set(0, String.valueOf(Integer.parseInt(pos.get(0)) + rowOffset));
				copy.keywords.put("POS", "(" + String.join(",", pos) + ")");
			} catch (NumberFormatException e) {
				// reported when the field is read
			}
		}
		if ("MFLD".equals(st.op) && !st.positional.isEmpty() && !st.positional.get(0).startsWith("'")) {
			List<String> parts = list(st.positional.get(0));
			parts.set(0, parts.get(0) + suffix);
			copy.positional.set(0, parts.size() == 1 ? parts.get(0) : "(" + String.join(",", parts) + ")");
		}
		return copy;
	}

	/**
	 * Returns {row, column} from the first two elements, checked against 1..24 and 1..80; any
	 * further element, such as a cursor field name, is ignored.
	 */
	private static int[] position(List<String> pos, Statement st, Report report) {
		if (pos.size() < 2) {
			report.error(st.line, "position needs (row,column)");
			return null;
		}
		Integer row = number(pos.get(0), "row", st, report);
		Integer column = number(pos.get(1), "column", st, report);
		if (row == null || column == null) {
			return null;
		}
		if (row < 1 || row > ROWS || column < 1 || column > COLUMNS) {
			report.error(st.line, "position (" + row + "," + column + ") outside the 24 by 80 screen");
			return null;
		}
		return new int[] {row, column};
	}

	private static Integer number(String value, String what, Statement st, Report report) {
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			report.error(st.line, what + " must be a number: " + value);
			return null;
		}
	}

	/** The first element of a list in parentheses, or the value itself. */
	private static String first(String value) {
		List<String> elements = list(value);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/** The elements of "(a,b,(c,d))" or of a single value; none for null. */
	private static List<String> list(String value) {
		if (value == null) {
			return new ArrayList<String>();
		}
		if (value.startsWith("(") && value.endsWith(")")) {
			return SortUtils.splitTopLevel(value.substring(1, value.length() - 1));
		}
		return new ArrayList<String>(Arrays.asList(value));
	}

	private static List<Statement> readStatements(File file, Report report) throws IOException {
		// Read as ISO-8859-1, so every byte maps to one character and no file is rejected for its
		// encoding.
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		List<Statement> statements = new ArrayList<Statement>();
		for (int i = 0; i < lines.size(); i++) {
			// The one-based number of the line that starts the statement, used in every message
			// about it.
			int first = i + 1;
			String line = lines.get(i);
			// Only the starting line is tested for comments; lines joined as continuations are
			// appended whatever they hold.
			if (line.trim().isEmpty() || line.startsWith("*") || line.startsWith(".*")) {
				continue;
			}
			// trailing blanks end the operands, but inside a literal continued in column 72 they belong to it
			boolean inLiteral = field(line).chars().filter(c -> c == '\'').count() % 2 != 0;
			StringBuilder text = new StringBuilder(continued(line) && !inLiteral ? field(line).replaceAll(" +$", "") : field(line));
			while (continued(line) && i + 1 < lines.size()) {
				line = lines.get(++i);
				// Each continuation line is trimmed on both sides, so its conventional leading
				// indentation does not enter the statement text.
				text.append(field(line).trim());
			}
			Statement st = statement(first, text.toString(), report);
			if (st != null) {
				statements.add(st);
			}
		}
		return statements;
	}

	private static boolean continued(String line) {
		return line.length() > CONTINUATION_COLUMN && line.charAt(CONTINUATION_COLUMN) != ' ';
	}

	/** Columns 1 to 71 of a line. */
	private static String field(String line) {
		return line.length() > CONTINUATION_COLUMN ? line.substring(0, CONTINUATION_COLUMN) : line;
	}

	private static Statement statement(int line, String text, Report report) {
		String label = null;
		int pos = 0;
		// A label exists only when column 1 is not blank, and runs to the first blank.
		if (text.charAt(0) != ' ') {
			pos = text.indexOf(' ');
			if (pos < 0) {
				pos = text.length();
			}
			label = text.substring(0, pos);
		}
		while (pos < text.length() && text.charAt(pos) == ' ') {
			pos++;
		}
		int end = text.indexOf(' ', pos);
		if (end < 0) {
			end = text.length();
		}
		// Operations are uppercased, so lowercase statements match the same names.
		String op = text.substring(pos, end).toUpperCase(Locale.ROOT);
		if (op.isEmpty()) {
			report.error(line, "statement without an operation");
			return null;
		}
		Statement st = new Statement(line, label, op);
		pos = end;
		while (pos < text.length() && text.charAt(pos) == ' ') {
			pos++;
		}
		// the operands end at the first blank outside quotes; what follows is a remark
		StringBuilder operands = new StringBuilder();
		boolean quoted = false;
		int depth = 0;
		// Every quote flips the quoted state, so a doubled quote inside a literal flips twice and
		// the literal stays open: 'IT''S' closes only at its last quote. Parentheses count only
		// outside quotes.
		for (; pos < text.length() && (quoted || text.charAt(pos) != ' '); pos++) {
			char c = text.charAt(pos);
			quoted ^= c == '\'';
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			operands.append(c);
		}
		if (quoted) {
			report.error(line, "literal without its closing quote");
			return null;
		}
		if (depth != 0) {
			report.error(line, "parentheses do not match");
			return null;
		}
		if (operands.length() > 0) {
			for (String operand : SortUtils.splitTopLevel(operands.toString())) {
				int eq = operand.indexOf('=');
				// Only an operand with a name before its '=' that starts with neither a quote nor
				// a parenthesis is a keyword; '=' inside a literal stays positional.
				if (eq > 0 && !operand.startsWith("'") && !operand.startsWith("(")) {
					st.keywords.put(operand.substring(0, eq).toUpperCase(Locale.ROOT), operand.substring(eq + 1));
				} else {
					st.positional.add(operand);
				}
			}
		}
		return st;
	}
}
