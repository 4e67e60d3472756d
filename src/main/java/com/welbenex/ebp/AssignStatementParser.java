/*
 * Sorts deck lines into ASSGN statements and the rest. parse() clears both public result lists and
 * refills them from the lines given to the constructor, so read them only after a parse.
 */
package com.welbenex.ebp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads VSE "// ASSGN SYSxxx,device[,...]" statements (permanent assignments of a JCS class): each
 * accepted statement gives its logical unit; other non-blank lines are kept as unparsable.
 */
public class AssignStatementParser {

	public static class AssignCard {
		public final String logicalUnitName;
		public final String assignStatement;

		public AssignCard(String logicalUnitName, String assignStatement) {
			this.logicalUnitName = logicalUnitName;
			this.assignStatement = assignStatement;
		}
	}

	/**
	 * Group 1 is the logical unit: SYS with three digits or one of the listed names; a comma and a
	 * non-blank device must follow. For example "// assgn sys005,disk" gives sys005.
	 */
	private static final Pattern ASSGN = Pattern.compile(
			"^//\\s+ASSGN\\s+(SYS(?:[0-9]{3}|IPT|LST|PCH|LOG|RDR|LNK|REC|CAT))\\s*,\\s*[^\\s,]+.*$",
			Pattern.CASE_INSENSITIVE);

	private final List<String> lines;
	public final List<AssignCard> acceptedAssignCards = new ArrayList<>();
	public final List<String> unparsableLines = new ArrayList<>();

	public AssignStatementParser(List<String> lines) {
		this.lines = lines == null ? new ArrayList<>() : lines;
	}

	public void parse() {
		acceptedAssignCards.clear();
		unparsableLines.clear();
		for (String line : lines) {
			if (line == null || line.trim().isEmpty())
				continue;
			String trimmed = line.trim();
			Matcher m = ASSGN.matcher(trimmed);
			// Accepted units are upper-cased (sys005 becomes SYS005); a line that fails keeps its
			// original, untrimmed text.
			if (m.matches())
				acceptedAssignCards.add(new AssignCard(m.group(1).toUpperCase(Locale.ROOT), trimmed));
			else
				unparsableLines.add(line);
		}
	}
}
