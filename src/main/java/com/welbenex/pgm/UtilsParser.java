/*
 * Turns utility control cards into lists of operation objects: TSO commands through ikjeft01 and
 * access method services commands through idcams, each filling a fresh parser. Cards first lose
 * their comments, are then joined into one command per card group, and are split into Operand
 * lists that per-verb methods read into TSOOperation or AMSOperation fields. A bad command does
 * not stop parsing; it adds its text and a reason line to errors, and no operation is stored for
 * it. A TSO line naming an IDCAMS verb is parsed by running idcams on that one command. IF nesting
 * uses recursive descent over a shared one-element position cursor.
 */
package com.welbenex.pgm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser of the control cards of the utilities: TSO commands (IKJEFT01) and access method
 * services commands (IDCAMS). Commands continue on the next card when a card ends with '-' or
 * '+'; comments are written between /* and *&#47;.
 */
public class UtilsParser {

	/** Cards in error, each followed by its reason; empty when every card is valid. */
	public List<String> errors = new ArrayList<String>();
	/** TSO commands, in card order. */
	public List<TSOOperation> tsoOperations = new ArrayList<TSOOperation>();
	/** IDCAMS commands, in card order (IF ... THEN ... ELSE nest their commands). */
	public List<AMSOperation> amsOperations = new ArrayList<AMSOperation>();
	/** List the commands before they run; null when the cards did not say. */
	public Boolean verbose = null;

	/** A key field of a sort: position (1-based), length, format and order. */
	public static class SortFieldSpec {
		public int start;
		public int length;
		public String format;
		public boolean ascending = true;
	}

	/** One TSO command. */
	public static class TSOOperation {
		/** DSN SYSTEM(ssid): connect to the subsystem. */
		public boolean isDSN;
		/** RUN PROGRAM(p) PLAN(x) LIB(l) PARMS(s) under DSN. */
		public boolean isRun;
		/** An IDCAMS command (DEFINE, DELETE, REPRO, LISTCAT, ...). */
		public boolean isIDC;
		/** %script args, or EXEC 'lib(script)' 'args'. */
		public boolean isShell;
		/** END of the DSN session. */
		public boolean isEnd;
		/** BPXBATCH SH command. */
		public boolean isBpxbatch;
		/**
		 * runPROG is upper-cased; PLAN, LIB and PARMS keep their case after unquoting.
		 */
		public String runPROG, runLIB, runPARMS, runPLAN;
		/**
		 * For %name this is the text after the percent sign; for EXEC it is the member inside
		 * parentheses, or the whole name when there are none.
		 */
		public String shellPgm;
		/** The keyword of DSN (SYSTEM) and its value (the subsystem). */
		public String connnameDSN, connattrDSN;
		/**
		 * For BPXBATCH this holds a single element: the shell text after SH, with its card breaks
		 * kept as newlines.
		 */
		public List<String> shellArgs;
		/**
		 * The first and only operation of the nested idcams parse of this command.
		 */
		public AMSOperation idcOperation;
		/** The command as written. */
		public String text;
	}

	/** One access method services command. */
	public static class AMSOperation {
		/** The command verb (DEFINE, DELETE, REPRO, LISTCAT, PRINT, ALTER, VERIFY, SET, IF). */
		public String command;
		/**
		 * amsCommand or amsIf sets only the flag that matches command.
		 */
		public boolean isDefine, isDelete, isRepro, isListcat, isPrint, isAlter, isVerify, isSet, isIf;
		/** The kind of entry of DEFINE / DELETE. */
		public boolean isGDG, isCluster, isNonVSAM, isAIX, isPath, isAlias;
		/** The dataset defined, deleted, altered or written (NAME, entry name, OUTDATASET). */
		public String outDSN;
		/** Further entries of DELETE (n1 n2 ...). */
		public List<String> moreDSNs = new ArrayList<String>();
		/**
		 * inDSN comes from INDATASET, or from RELATE or PATHENTRY of DEFINE; inDD comes from
		 * INFILE or from FILE(dd) of ALTER/VERIFY; outDD comes from OUTFILE.
		 */
		public String inDSN, inDD, outDD;
		public boolean hasLimit, hasScratch, hasNoEmpty, hasPurge, hasReplace, hasReuse, hasAll;
		/**
		 * Meaningful only when hasLimit is set.
		 */
		public int limit;
		/**
		 * The first and last numbers of RECORDSIZE, so RECORDSIZE(80) gives 80 for both.
		 */
		public int recordAverage, recordMaximum;
		public boolean hasKeys;
		/**
		 * keyOffset stays 0 when KEYS gives only a length.
		 */
		public int keyLength, keyOffset;
		/** INDEXED, NONINDEXED, NUMBERED or LINEAR (DEFINE CLUSTER). */
		public String organization;
		public String recordFormat;
		public String newName;
		public String level;
		/**
		 * A count of -1 means COUNT was not given.
		 */
		public long skip, count = -1;
		/** CHARACTER, HEX or DUMP (PRINT). */
		public String printFormat = "DUMP";
		/** SET / IF: MAXCC or LASTCC, the operator (EQ NE GT GE LT LE) and the value. */
		public String ccName, ccOperator;
		/**
		 * Only unsigned decimal digits are accepted; a value too large for int raises
		 * NumberFormatException, which is an IllegalArgumentException and so ends up in errors.
		 */
		public int ccValue;
		/**
		 * Filled only for IF; the entries may themselves be IF operations.
		 */
		public List<AMSOperation> thenOperations = new ArrayList<AMSOperation>();
		public List<AMSOperation> elseOperations = new ArrayList<AMSOperation>();
		/** The command as written. */
		public String text;
	}

	/** An operand: KEYWORD or KEYWORD(value); a quoted or plain word is a keyword without value. */
	static class Operand {
		/**
		 * Empty when the operand starts with '(' (for "(A B)" the keyword is "" and the value is
		 * "A B"); a quoted word keeps its quotes.
		 */
		String keyword;
		/**
		 * The raw text between the outer parentheses, trimmed, with nested parentheses left in
		 * place; null when the operand has none.
		 */
		String value;
		Operand(String keyword, String value) {
			this.keyword = keyword;
			this.value = value;
		}
	}

	/** Full IDCAMS keywords by their abbreviations. */
	private static final Map<String, String> AMS_ALIAS = new HashMap<String, String>();
	static {
		// Keys are upper-case. GENERATIONDATAGROUP and ALTERNATEINDEX map to the short forms GDG
		// and AIX, because the verb and type switches compare against those short forms.
		String[][] a = { { "DEF", "DEFINE" }, { "DEL", "DELETE" }, { "LISTC", "LISTCAT" }, { "CL", "CLUSTER" },
				{ "GENERATIONDATAGROUP", "GDG" }, { "NVSAM", "NONVSAM" }, { "ALTERNATEINDEX", "AIX" },
				{ "IXD", "INDEXED" }, { "NIXD", "NONINDEXED" }, { "NUMD", "NUMBERED" }, { "LIN", "LINEAR" },
				{ "RECSZ", "RECORDSIZE" }, { "LIM", "LIMIT" }, { "SCR", "SCRATCH" }, { "NSCR", "NOSCRATCH" },
				{ "EMP", "EMPTY" }, { "NEMP", "NOEMPTY" }, { "IFILE", "INFILE" }, { "IDS", "INDATASET" },
				{ "OFILE", "OUTFILE" }, { "ODS", "OUTDATASET" }, { "REP", "REPLACE" }, { "ENT", "ENTRIES" },
				{ "LVL", "LEVEL" }, { "PRG", "PURGE" }, { "CHAR", "CHARACTER" }, { "RUS", "REUSE" },
				{ "NEWNM", "NEWNAME" }, { "RECFM", "RECORDFORMAT" }, { "NM", "NAME" } };
		for (String[] p : a) AMS_ALIAS.put(p[0], p[1]);
	}

	/**
	 * Upper-cases the keyword and then swaps in the full form; unknown words come back only
	 * upper-cased, so "def" gives DEFINE and "foo" gives FOO.
	 */
	private static String ams(String keyword) {
		String k = keyword.toUpperCase();
		return AMS_ALIAS.getOrDefault(k, k);
	}

	// ------------------------------------------------------------------ card handling

	/** Removes the comments /* ... *&#47; outside quotes; a comment may span cards. */
	static List<String> removeComments(List<String> cards) {
		List<String> out = new ArrayList<String>();
		// Declared outside the card loop so that an open comment carries over to the next cards.
		boolean inComment = false;
		for (String card : cards) {
			StringBuilder sb = new StringBuilder();
			// Reset for each card, so a quote never spans cards.
			boolean inQuote = false;
			for (int i = 0; i < card.length(); i++) {
				char c = card.charAt(i);
				if (inComment) {
					if (c == '*' && i + 1 < card.length() && card.charAt(i + 1) == '/') {
						inComment = false;
						i++;
					}
					continue;
				}
				// A doubled quote toggles the state twice, so 'IT''S' stays inside the quote
				// throughout.
				if (c == '\'') inQuote = !inQuote;
				if (!inQuote && c == '/' && i + 1 < card.length() && card.charAt(i + 1) == '*') {
					inComment = true;
					i++;
					continue;
				}
				sb.append(c);
			}
			// Every card yields one line, even when it is empty, so the caller's indexes still
			// match the input cards.
			out.add(sb.toString());
		}
		return out;
	}

	/** Joins continued cards (ending with '-' or '+') into commands. */
	static List<String> joinContinuations(List<String> cards) {
		List<String> commands = new ArrayList<String>();
		StringBuilder current = null;
		for (String card : cards) {
			// Trailing blanks are stripped first, so "A -   " still counts as continued.
			String s = stripTrailing(card);
			if (current == null) {
				// Blank cards are skipped only between commands; a blank card after a continued
				// card ends that command.
				if (s.trim().isEmpty()) continue;
				current = new StringBuilder();
			}
			boolean more = s.endsWith("-") || s.endsWith("+");
			// Drops the '-' or '+' and adds a blank, so "DEFINE CLUSTER -" followed by "(NAME(X))"
			// becomes "DEFINE CLUSTER  (NAME(X))" before trimming; the two marks behave the same.
			current.append(more ? s.substring(0, s.length() - 1) : s).append(' ');
			if (!more) {
				commands.add(current.toString().trim());
				current = null;
			}
		}
		// A final continued card with nothing after it still yields its command.
		if (current != null && !current.toString().trim().isEmpty()) commands.add(current.toString().trim());
		return commands;
	}

	private static String stripTrailing(String s) {
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
		return s.substring(0, end);
	}

	/**
	 * Splits the operands of a command: words, quoted strings and KEYWORD(value) with nested
	 * parentheses. Separators are blanks and commas.
	 * @throws IllegalArgumentException on unbalanced parentheses or quotes
	 */
	static List<Operand> operands(String text) {
		List<Operand> ops = new ArrayList<Operand>();
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			// Blanks, commas and tabs only separate operands.
			if (c == ' ' || c == ',' || c == '\t') { i++; continue; }
			// A ')' where an operand should start means there is no matching '('.
			if (c == ')') throw new IllegalArgumentException("UNBALANCED PARENTHESES");
			StringBuilder word = new StringBuilder();
			if (c == '\'') {
				int end = closingQuote(text, i);
				word.append(text, i, end + 1);
				i = end + 1;
			} else if (c != '(') {
				while (i < n && " ,\t()'".indexOf(text.charAt(i)) < 0) word.append(text.charAt(i++));
				// A word followed directly by a quote stays one keyword, so X'C1' gives the
				// keyword X'C1'.
				if (i < n && text.charAt(i) == '\'') {
					int end = closingQuote(text, i);
					word.append(text, i, end + 1);
					i = end + 1;
				}
			}
			String value = null;
			int j = i;
			while (j < n && text.charAt(j) == ' ') j++;
			if (j < n && text.charAt(j) == '(' ) {
				// Counts parenthesis depth and stops at the ')' that brings it back to zero; for
				// "DATA(NAME(X) RECSZ(80 80))" the value is "NAME(X) RECSZ(80 80)".
				int depth = 0, k = j;
				for (; k < n; k++) {
					char d = text.charAt(k);
					// Quoted text is skipped as a whole, so parentheses inside quotes do not
					// change the depth.
					if (d == '\'') { k = closingQuote(text, k); continue; }
					if (d == '(') depth++;
					if (d == ')' && --depth == 0) break;
				}
				if (k >= n) throw new IllegalArgumentException("UNBALANCED PARENTHESES");
				value = text.substring(j + 1, k).trim();
				i = k + 1;
			}
			ops.add(new Operand(word.toString(), value));
		}
		return ops;
	}

	/**
	 * Returns the index of the quote that closes the one at open; a doubled quote inside counts as
	 * text, so for 'IT''S' the last quote is returned.
	 */
	private static int closingQuote(String text, int open) {
		int k = open + 1;
		while (k < text.length()) {
			if (text.charAt(k) == '\'') {
				if (k + 1 < text.length() && text.charAt(k + 1) == '\'') { k += 2; continue; }
				return k;
			}
			k++;
		}
		throw new IllegalArgumentException("UNBALANCED QUOTES");
	}

	/** The text without its enclosing quotes ('it''s' gives it's). */
	static String unquote(String s) {
		if (s == null) return null;
		s = s.trim();
		// Quotes are removed only when both ends have one; a lone "'" comes back unchanged.
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) return s.substring(1, s.length() - 1).replace("''", "'");
		return s;
	}

	private static Map<String, String> keywords(List<Operand> ops) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Operand o : ops) m.put(o.keyword.toUpperCase(), o.value);
		return m;
	}

	// ------------------------------------------------------------------ TSO

	/**
	 * Parses TSO commands: DSN, RUN, END, %script, EXEC, BPXBATCH SH, the IDCAMS commands, and
	 * PROFILE (ignored).
	 * @return the parse, null when there are no cards
	 */
	public static UtilsParser ikjeft01(List<String> cards) {
		// Only a null list gives null; an empty list gives a parser with empty lists.
		if (cards == null) return null;
		UtilsParser p = new UtilsParser();
		// Only comments are removed here; continued cards are joined per command below, so
		// BPXBATCH can keep its card breaks.
		List<String> lines = removeComments(cards);
		for (int i = 0; i < lines.size(); i++) {
			String first = lines.get(i).trim();
			if (first.isEmpty()) continue;
			String verb = first.split("\\s+")[0].toUpperCase();
			if (verb.equals("BPXBATCH")) {
				// keep the card breaks, BPXBATCH joins its continued lines itself
				StringBuilder sb = new StringBuilder(first);
				while (endsContinued(lines.get(i)) && i + 1 < lines.size()) sb.append("\n").append(lines.get(++i).trim());
				p.bpxbatch(sb.toString());
				continue;
			}
			List<String> group = new ArrayList<String>();
			group.add(lines.get(i));
			while (endsContinued(lines.get(i)) && i + 1 < lines.size()) group.add(lines.get(++i));
			String command = joinContinuations(group).get(0);
			p.tsoCommand(command);
		}
		return p;
	}

	private static boolean endsContinued(String card) {
		String s = stripTrailing(card);
		return s.endsWith("-") || s.endsWith("+");
	}

	private void bpxbatch(String text) {
		TSOOperation op = new TSOOperation();
		op.text = text;
		String rest = text.trim().substring("BPXBATCH".length()).trim();
		if (!rest.toUpperCase().startsWith("SH") || rest.length() < 3) {
			errors.add(text);
			errors.add("  BPXBATCH NEEDS SH AND A COMMAND");
			return;
		}
		op.isBpxbatch = true;
		op.shellArgs = new ArrayList<String>();
		op.shellArgs.add(rest.substring(2).trim());
		tsoOperations.add(op);
	}

	private void tsoCommand(String command) {
		TSOOperation op = new TSOOperation();
		op.text = command;
		// The verb keeps its case here because shellPgm and error messages use it as written.
		String verb = command.split("\\s+")[0];
		String rest = command.substring(verb.length()).trim();
		String v = verb.toUpperCase();
		try {
			// A lone "%" does not match and falls through to COMMAND NOT FOUND.
			if (v.startsWith("%") && v.length() > 1) {
				op.isShell = true;
				op.shellPgm = verb.substring(1);
				op.shellArgs = new ArrayList<String>();
				// Each operand becomes one argument, with KEY(val) rebuilt and then unquoted: %S A
				// 'B C' X(1) gives A, B C and X(1).
				for (Operand o : operands(rest)) op.shellArgs.add(unquote(o.value == null ? o.keyword : o.keyword + "(" + o.value + ")"));
			} else if (v.equals("EXEC") || v.equals("EX")) {
				List<Operand> ops = operands(rest);
				if (ops.isEmpty()) throw new IllegalArgumentException("EXEC NEEDS A SCRIPT NAME");
				// EXEC 'LIB(SCR)' 'A B' gives the name LIB(SCR), so shellPgm is SCR and the
				// arguments are A and B; the name may also be written unquoted as LIB(SCR), and
				// operands after the second are ignored.
				String name = unquote(ops.get(0).keyword) + (ops.get(0).value == null ? "" : "(" + ops.get(0).value + ")");
				int open = name.indexOf('(');
				op.isShell = true;
				op.shellPgm = open >= 0 && name.endsWith(")") ? name.substring(open + 1, name.length() - 1) : name;
				op.shellArgs = new ArrayList<String>();
				if (ops.size() > 1) {
					for (String a : unquote(ops.get(1).keyword).trim().split("\\s+")) if (!a.isEmpty()) op.shellArgs.add(a);
				}
			} else if (v.equals("DSN")) {
				op.isDSN = true;
				for (Operand o : operands(rest)) {
					String k = o.keyword.toUpperCase();
					// connnameDSN is always SYSTEM; SYSTEM with no value leaves the subsystem
					// null.
					if (k.equals("SYSTEM") || k.equals("SYS")) {
						op.connnameDSN = "SYSTEM";
						op.connattrDSN = o.value == null ? null : unquote(o.value).toUpperCase();
					} else if (!k.equals("RETRY") && !k.equals("TEST")) {
						throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS NOT VALID FOR DSN");
					}
				}
			} else if (v.equals("RUN")) {
				op.isRun = true;
				for (Operand o : operands(rest)) {
					String k = o.keyword.toUpperCase();
					String val = o.value == null ? null : unquote(o.value);
					if (k.equals("PROGRAM") || k.equals("PROG")) op.runPROG = val == null ? null : val.toUpperCase();
					else if (k.equals("PLAN")) op.runPLAN = val;
					else if (k.equals("LIB") || k.equals("LIBRARY")) op.runLIB = val;
					else if (k.equals("PARMS") || k.equals("PARM")) op.runPARMS = val;
					else if (!k.equals("CP")) throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS NOT VALID FOR RUN");
				}
				// PROGRAM written without a value also ends here, because its value stays null.
				if (op.runPROG == null) throw new IllegalArgumentException("RUN NEEDS PROGRAM(NAME)");
			} else if (v.equals("END")) {
				op.isEnd = true;
			} else if (v.equals("PROFILE")) {
				// PROFILE is dropped without an operation and without an error.
				return;
			} else if (isAMSVerb(v)) {
				// Errors of the nested parse already hold the command and its reason, so they are
				// copied over as they are.
				UtilsParser ams = idcams(java.util.Collections.singletonList(command));
				if (!ams.errors.isEmpty()) {
					errors.addAll(ams.errors);
					return;
				}
				op.isIDC = true;
				op.idcOperation = ams.amsOperations.get(0);
			} else {
				throw new IllegalArgumentException("COMMAND " + verb + " NOT FOUND");
			}
		} catch (IllegalArgumentException e) {
			errors.add(command);
			errors.add("  " + e.getMessage());
			return;
		}
		tsoOperations.add(op);
	}

	private static boolean isAMSVerb(String verb) {
		// Abbreviations pass through ams, so DEF counts as DEFINE; SET and IF are not TSO commands
		// and end as COMMAND NOT FOUND.
		switch (ams(verb)) {
		case "DEFINE": case "DELETE": case "REPRO": case "LISTCAT": case "PRINT": case "ALTER": case "VERIFY":
			return true;
		default:
			return false;
		}
	}

	// ------------------------------------------------------------------ IDCAMS

	/**
	 * Parses IDCAMS commands: DEFINE (CLUSTER, GDG, NONVSAM, AIX, PATH, ALIAS), DELETE, REPRO,
	 * LISTCAT, PRINT, ALTER, VERIFY, SET MAXCC|LASTCC = n, IF MAXCC|LASTCC op n THEN ... ELSE ...
	 * with DO ... END.
	 */
	public static UtilsParser idcams(List<String> cards) {
		UtilsParser p = new UtilsParser();
		// Unlike ikjeft01, all continuations are joined up front.
		List<String> commands = joinContinuations(removeComments(cards));
		// A one-element array, so nested amsStatement and branch calls move one cursor they share;
		// every call takes at least one command, so the loop ends.
		int[] pos = { 0 };
		while (pos[0] < commands.size()) {
			AMSOperation op = p.amsStatement(commands, pos);
			// A null result means the command failed and was recorded in errors, so parsing goes
			// on with the next one.
			if (op != null) p.amsOperations.add(op);
		}
		return p;
	}

	/** Parses the command at pos (an IF takes its THEN and ELSE parts); null after an error. */
	private AMSOperation amsStatement(List<String> commands, int[] pos) {
		// The cursor moves before parsing, so a failing command is still consumed.
		String command = commands.get(pos[0]++).trim();
		try {
			if (command.toUpperCase().startsWith("IF ") || command.toUpperCase().startsWith("IF(")) {
				return amsIf(command, commands, pos);
			}
			return amsCommand(command);
		} catch (IllegalArgumentException e) {
			errors.add(command);
			errors.add("  " + e.getMessage());
			return null;
		}
	}

	private AMSOperation amsIf(String command, List<String> commands, int[] pos) {
		AMSOperation op = new AMSOperation();
		op.text = command;
		op.command = "IF";
		op.isIf = true;
		String upper = command.toUpperCase();
		// For "IF MAXCC > 4 THEN SET MAXCC = 0" the condition is "MAXCC > 4" and the part after
		// THEN is "SET MAXCC = 0".
		int then = upper.indexOf(" THEN");
		if (then < 0) throw new IllegalArgumentException("IF NEEDS THEN");
		condition(op, command.substring(2, then).trim());
		String after = command.substring(then + 5).trim();
		String rest = branch(after, op.thenOperations, commands, pos);
		// ELSE may also start the next command, but only when the THEN part left no text of its
		// own.
		if (rest.isEmpty() && pos[0] < commands.size() && commands.get(pos[0]).trim().toUpperCase().startsWith("ELSE")) {
			rest = commands.get(pos[0]++).trim();
		}
		if (rest.toUpperCase().startsWith("ELSE")) {
			String elseRest = branch(rest.substring(4).trim(), op.elseOperations, commands, pos);
			if (!elseRest.isEmpty()) throw new IllegalArgumentException("TEXT AFTER ELSE: " + elseRest);
		} else if (!rest.isEmpty()) {
			throw new IllegalArgumentException("TEXT AFTER THEN: " + rest);
		}
		return op;
	}

	/**
	 * Parses a THEN or ELSE part: a command on the same card, DO ... END, or the next command.
	 * @return text left after the part on the same card (ELSE ...)
	 */
	private String branch(String text, List<AMSOperation> into, List<String> commands, int[] pos) {
		String upper = text.toUpperCase();
		// The body runs up to the matching END; the text left after END (such as "ELSE DO") goes
		// back to amsIf.
		if (upper.equals("DO") || upper.startsWith("DO ")) {
			String inline = text.substring(2).trim();
			// Text after DO on the same command, as in "DO SET MAXCC=0", is inserted into the
			// shared list at the cursor so that it is parsed like a separate command.
			if (!inline.isEmpty()) commands.add(pos[0], inline);
			while (pos[0] < commands.size()) {
				String next = commands.get(pos[0]).trim();
				String nu = next.toUpperCase();
				// END must be the whole command or be followed by a blank, so ENDX does not close
				// the block.
				if (nu.equals("END") || nu.startsWith("END ")) {
					pos[0]++;
					return next.substring(3).trim();
				}
				// Statements in the block, nested IF among them, are parsed recursively; a failing
				// one is recorded and skipped, and the block goes on.
				AMSOperation op = amsStatement(commands, pos);
				if (op != null) into.add(op);
			}
			throw new IllegalArgumentException("DO WITHOUT END");
		}
		// With nothing after THEN or ELSE, the part is the next whole command.
		if (text.isEmpty()) {
			if (pos[0] >= commands.size()) throw new IllegalArgumentException("THEN OR ELSE WITHOUT A COMMAND");
			AMSOperation op = amsStatement(commands, pos);
			if (op != null) into.add(op);
			return "";
		}
		// On the same card the command runs up to a separate word ELSE: "SET MAXCC=0 ELSE SET
		// MAXCC=8" gives the command "SET MAXCC=0" and returns "ELSE SET MAXCC=8".
		int elsePos = indexOfWord(upper, "ELSE");
		String cmd = elsePos < 0 ? text : text.substring(0, elsePos).trim();
		String rest = elsePos < 0 ? "" : text.substring(elsePos).trim();
		if (cmd.toUpperCase().startsWith("IF ")) {
			into.add(amsIf(cmd, commands, pos));
		} else {
			// Errors here go up to the amsStatement that began the outer IF, so the whole IF is
			// dropped.
			into.add(amsCommand(cmd));
		}
		return rest;
	}

	/**
	 * Returns the first match bounded by blanks or by the string's ends: "SET X ELSE Y" gives 6,
	 * while "ELSEX" never matches.
	 */
	private static int indexOfWord(String upper, String word) {
		int i = -1;
		while ((i = upper.indexOf(word, i + 1)) >= 0) {
			boolean before = i == 0 || upper.charAt(i - 1) == ' ';
			boolean after = i + word.length() == upper.length() || upper.charAt(i + word.length()) == ' ';
			if (before && after) return i;
		}
		return -1;
	}

	/** Reads "MAXCC|LASTCC op n" into op. */
	private static void condition(AMSOperation op, String text) {
		// The whole text must be the counter name, an operator in symbol or letter form, and
		// unsigned digits; "lastcc ne 0" gives LASTCC, NE and 0.
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?i)^(MAXCC|LASTCC)\\s*(=|¬=|\\^=|!=|<>|>=|<=|>|<|EQ|NE|GT|GE|LT|LE)\\s*(\\d+)$")
				.matcher(text.trim());
		if (!m.matches()) throw new IllegalArgumentException("CONDITION " + text + " IS NOT VALID");
		op.ccName = m.group(1).toUpperCase();
		String o = m.group(2).toUpperCase();
		// Symbol forms are mapped to letter codes, and letter forms pass through unchanged, so
		// ccOperator is always one of EQ NE GT GE LT LE.
		switch (o) {
		case "=": o = "EQ"; break;
		case "¬=": case "^=": case "!=": case "<>": o = "NE"; break;
		case ">": o = "GT"; break;
		case ">=": o = "GE"; break;
		case "<": o = "LT"; break;
		case "<=": o = "LE"; break;
		default: break;
		}
		op.ccOperator = o;
		op.ccValue = Integer.parseInt(m.group(3));
	}

	/** Parses one IDCAMS command other than IF. */
	static AMSOperation amsCommand(String command) {
		AMSOperation op = new AMSOperation();
		op.text = command;
		// The verb ends at a blank or '(' and goes through ams, so "DEL X.Y" gives DELETE with
		// rest "X.Y".
		String verb = command.split("[\\s(]+")[0];
		String rest = command.substring(verb.length()).trim();
		op.command = ams(verb);
		switch (op.command) {
		case "SET": {
			op.isSet = true;
			// SET allows only "=", stored as EQ so it matches the IF operator codes.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^(MAXCC|LASTCC)\\s*=\\s*(\\d+)$").matcher(rest);
			if (!m.matches()) throw new IllegalArgumentException("SET NEEDS MAXCC OR LASTCC = VALUE");
			op.ccName = m.group(1).toUpperCase();
			op.ccOperator = "EQ";
			op.ccValue = Integer.parseInt(m.group(2));
			return op;
		}
		case "DEFINE":
			op.isDefine = true;
			define(op, operands(rest));
			return op;
		case "DELETE":
			op.isDelete = true;
			delete(op, operands(rest));
			return op;
		case "REPRO":
		case "PRINT":
			op.isRepro = op.command.equals("REPRO");
			op.isPrint = !op.isRepro;
			copy(op, operands(rest));
			return op;
		case "LISTCAT":
			op.isListcat = true;
			for (Operand o : operands(rest)) {
				String k = ams(o.keyword);
				// ENTRIES keeps only its first name, upper-cased.
				if (k.equals("ENTRIES")) op.outDSN = names(o.value).get(0);
				else if (k.equals("LEVEL")) op.level = unquote(o.value).toUpperCase();
				else if (k.equals("ALL")) op.hasAll = true;
				else if (!k.equals("NAME") && !k.equals("CLUSTER") && !k.equals("NONVSAM") && !k.equals("GDG") && !k.equals("DATA") && !k.equals("INDEX"))
					throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS IMPROPER");
			}
			return op;
		case "ALTER":
		case "VERIFY": {
			op.isAlter = op.command.equals("ALTER");
			op.isVerify = !op.isAlter;
			List<Operand> ops = operands(rest);
			if (ops.isEmpty()) throw new IllegalArgumentException(op.command + " NEEDS AN ENTRY NAME");
			Operand first = ops.get(0);
			// The first operand names the entry: a bare name, FILE(dd) or DATASET(dsn); the FILE
			// value keeps its case.
			if (first.value == null) {
				op.outDSN = unquote(first.keyword).toUpperCase();
			} else if (ams(first.keyword).equals("FILE") || ams(first.keyword).equals("DATASET")) {
				if (ams(first.keyword).equals("FILE")) op.inDD = unquote(first.value); else op.outDSN = unquote(first.value).toUpperCase();
			} else {
				throw new IllegalArgumentException("KEYWORD " + first.keyword + " IS IMPROPER");
			}
			// The other operands are read in order, so a later SCRATCH or NOSCRATCH replaces an
			// earlier one.
			for (Operand o : ops.subList(1, ops.size())) {
				String k = ams(o.keyword);
				if (k.equals("NEWNAME")) op.newName = unquote(o.value).toUpperCase();
				else if (k.equals("LIMIT")) { op.hasLimit = true; op.limit = number(o); }
				else if (k.equals("SCRATCH")) op.hasScratch = true;
				else if (k.equals("NOSCRATCH")) op.hasScratch = false;
				else if (k.equals("NOEMPTY")) op.hasNoEmpty = true;
				else if (k.equals("EMPTY")) op.hasNoEmpty = false;
				else throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS IMPROPER");
			}
			return op;
		}
		default:
			throw new IllegalArgumentException("COMMAND " + verb + " IS NOT VALID");
		}
	}

	private static int number(Operand o) {
		try {
			// Takes the first blank-separated word, so LIMIT(5) and LIMIT(5 X) both give 5; a
			// missing value or a non-number falls into the catch and is reported as not a number.
			return Integer.parseInt(o.value.trim().split("\\s+")[0]);
		} catch (Exception e) {
			throw new IllegalArgumentException("VALUE OF " + o.keyword + " IS NOT A NUMBER");
		}
	}

	/** Entry names of a value: "A.B" or "(A.B C.D)" or quoted. */
	private static List<String> names(String value) {
		List<String> n = new ArrayList<String>();
		if (value != null) {
			// Each operand gives one name with its quotes removed and any member in parentheses
			// kept, upper-cased: "A.B 'c.d' X(M)" gives A.B, C.D and X(M).
			for (Operand o : operands(value)) n.add((unquote(o.keyword) + (o.value == null ? "" : "(" + o.value + ")")).toUpperCase());
		}
		if (n.isEmpty()) throw new IllegalArgumentException("AN ENTRY NAME IS MISSING");
		return n;
	}

	private static void define(AMSOperation op, List<Operand> ops) {
		if (ops.isEmpty()) throw new IllegalArgumentException("DEFINE NEEDS AN ENTRY TYPE");
		Operand type = ops.get(0);
		// The first operand is the entry type, and its parenthesized value holds the parameters;
		// CLUSTER begins as INDEXED until an organization keyword changes it.
		switch (ams(type.keyword)) {
		case "CLUSTER": op.isCluster = true; op.organization = "INDEXED"; break;
		case "GDG": op.isGDG = true; break;
		case "NONVSAM": op.isNonVSAM = true; break;
		case "AIX": op.isAIX = true; break;
		case "PATH": op.isPath = true; break;
		case "ALIAS": op.isAlias = true; break;
		default: throw new IllegalArgumentException("ENTRY TYPE " + type.keyword + " IS NOT VALID");
		}
		if (type.value == null) throw new IllegalArgumentException("DEFINE " + type.keyword.toUpperCase() + " NEEDS ITS PARAMETERS IN PARENTHESES");
		List<Operand> params = new ArrayList<Operand>(operands(type.value));
		for (Operand o : ops.subList(1, ops.size())) {
			String k = ams(o.keyword);
			// DATA and INDEX components: their attributes apply to the cluster, their names are ignored
			if ((k.equals("DATA") || k.equals("INDEX")) && o.value != null) {
				// Component attributes are appended after the cluster's own, so the loop below
				// lets them win: CLUSTER(NAME(A) RECSZ(80 80)) DATA(RECSZ(100 200)) gives 100 and
				// 200.
				for (Operand c : operands(o.value)) if (!ams(c.keyword).equals("NAME")) params.add(c);
			} else if (!k.equals("CATALOG")) {
				// DATA or INDEX without parentheses also ends here; CATALOG is accepted and
				// ignored.
				throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS IMPROPER");
			}
		}
		for (Operand o : params) {
			String k = ams(o.keyword);
			switch (k) {
			case "NAME": op.outDSN = unquote(o.value).toUpperCase(); break;
			case "INDEXED": case "NONINDEXED": case "NUMBERED": case "LINEAR": op.organization = k; break;
			case "LIMIT": op.hasLimit = true; op.limit = number(o); break;
			case "SCRATCH": op.hasScratch = true; break;
			case "NOSCRATCH": op.hasScratch = false; break;
			case "NOEMPTY": op.hasNoEmpty = true; break;
			case "EMPTY": op.hasNoEmpty = false; break;
			case "REUSE": op.hasReuse = true; break;
			case "RECORDSIZE": {
				// Blanks and commas both separate, so "80,120" gives 80 and 120.
				String[] v = o.value.trim().split("[\\s,]+");
				try {
					op.recordAverage = Integer.parseInt(v[0]);
					op.recordMaximum = Integer.parseInt(v[v.length - 1]);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("RECORDSIZE NEEDS TWO NUMBERS");
				}
				break;
			}
			case "KEYS": {
				String[] v = o.value.trim().split("[\\s,]+");
				try {
					op.hasKeys = true;
					op.keyLength = Integer.parseInt(v[0]);
					op.keyOffset = v.length > 1 ? Integer.parseInt(v[1]) : 0;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("KEYS NEEDS LENGTH AND OFFSET");
				}
				break;
			}
			case "RECORDFORMAT": op.recordFormat = unquote(o.value).toUpperCase(); break;
			// RELATE of an AIX and PATHENTRY of a PATH both name the related entry in inDSN.
			case "RELATE": op.inDSN = unquote(o.value).toUpperCase(); break;
			case "PATHENTRY": op.inDSN = unquote(o.value).toUpperCase(); break;
			default:
				// space, volume, sharing and buffering attributes have no meaning for files
				break;
			}
		}
		// Every entry type needs NAME.
		if (op.outDSN == null) throw new IllegalArgumentException("NAME IS MISSING");
	}

	private static void delete(AMSOperation op, List<Operand> ops) {
		if (ops.isEmpty()) throw new IllegalArgumentException("DELETE NEEDS AN ENTRY NAME");
		Operand first = ops.get(0);
		List<String> n;
		// The entry may be written as A.B, as a list (A.B C.D) whose keyword is empty, or with a
		// member as A.B(M), which is rebuilt before names reads it.
		if (first.value == null) n = names(first.keyword);
		else if (first.keyword.isEmpty()) n = names(first.value);
		else n = names(first.keyword + "(" + first.value + ")");
		// The first name goes to outDSN and the rest to moreDSNs, in written order.
		op.outDSN = n.get(0);
		op.moreDSNs.addAll(n.subList(1, n.size()));
		for (Operand o : ops.subList(1, ops.size())) {
			// Several entry-type flags may be set together; PURGE and FORCE both set hasPurge, and
			// the keywords listed next are accepted and ignored.
			switch (ams(o.keyword)) {
			case "CLUSTER": op.isCluster = true; break;
			case "GDG": op.isGDG = true; break;
			case "NONVSAM": op.isNonVSAM = true; break;
			case "AIX": op.isAIX = true; break;
			case "PATH": op.isPath = true; break;
			case "ALIAS": op.isAlias = true; break;
			case "PURGE": case "FORCE": op.hasPurge = true; break;
			case "NOPURGE": case "SCRATCH": case "NOSCRATCH": case "ERASE": case "NOERASE": case "CATALOG": break;
			default: throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS IMPROPER");
			}
		}
	}

	private static void copy(AMSOperation op, List<Operand> ops) {
		for (Operand o : ops) {
			String k = ams(o.keyword);
			switch (k) {
			// Only the first word of the value is kept, so INFILE(DD1 ENV(X)) gives DD1.
			case "INFILE": op.inDD = unquote(o.value).split("\\s+")[0].toUpperCase(); break;
			case "INDATASET": op.inDSN = unquote(o.value).toUpperCase(); break;
			case "OUTFILE": op.outDD = unquote(o.value).split("\\s+")[0].toUpperCase(); break;
			case "OUTDATASET": op.outDSN = unquote(o.value).toUpperCase(); break;
			case "REPLACE": op.hasReplace = true; break;
			case "NOREPLACE": op.hasReplace = false; break;
			case "REUSE": op.hasReuse = true; break;
			case "SKIP": op.skip = number(o); break;
			case "COUNT": op.count = number(o); break;
			// The print format is accepted for REPRO too, and a later one replaces an earlier one.
			case "CHARACTER": case "HEX": case "DUMP": op.printFormat = k; break;
			default: throw new IllegalArgumentException("KEYWORD " + o.keyword + " IS IMPROPER");
			}
		}
		// An input is always required; an output only for REPRO, since PRINT writes no dataset.
		if (op.inDD == null && op.inDSN == null) throw new IllegalArgumentException("INFILE OR INDATASET IS MISSING");
		if (op.isRepro && op.outDD == null && op.outDSN == null) throw new IllegalArgumentException("OUTFILE OR OUTDATASET IS MISSING");
	}
}
