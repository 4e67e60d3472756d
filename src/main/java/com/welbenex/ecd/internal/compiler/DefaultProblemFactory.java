/*
 * Turns compiler output lines into problems: each line is trimmed and must match the whole
 * pattern, and its file, line, message id, severity letter and message become a fixed problem.
 * Lines that do not match are dropped.
 */
package com.welbenex.ecd.internal.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the compiler's diagnostic lines "source(line[,column]): ECnnnnX message" (X = S, E or W;
 * the line is left out when the compiler gives none).
 */
public class DefaultProblemFactory implements IProblemFactory
{
	/**
	 * Groups: 1 file, 2 line, 3 id, 4 severity letter, 5 message; the column is matched but not
	 * kept. "A.cbl(12,8): EC1001E Bad" gives "A.cbl", 12, "EC1001E", 'E', "Bad".
	 */
	private static final Pattern DIAGNOSTIC = Pattern.compile("^(.*?)(?:\\((\\d+)(?:,\\d+)?\\))?:?\\s+(EC[0-9]{4}([EWS]))\\s+(.*)$");	//$NON-NLS-1$

	public IProblem[] createProblemArray(String[] problemStrings)
	{
		// Null input yields null, not an empty array.
		if (problemStrings == null)
			return null;
		List<IProblem> problems = new ArrayList<IProblem>();
		for (String line : problemStrings)
		{
			Matcher m = line == null ? null : DIAGNOSTIC.matcher(line.trim());
			if (m != null && m.matches())
				problems.add(new DefaultProblem(m.group(1).trim(), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
						m.group(3), m.group(4).charAt(0), m.group(5).trim()));
		}
		// Empty when no line matches.
		return problems.toArray(new IProblem[problems.size()]);
	}

	private static class DefaultProblem implements IProblem
	{
		private final String file;
		private final int line;
		private final String id;
		private final char severity;
		private final String message;

		DefaultProblem(String file, int line, String id, char severity, String message)
		{
			this.file = file;
			this.line = line;
			this.id = id;
			this.severity = severity;
			this.message = message;
		}

		public int getSourceLineNumber()
		{
			return line;
		}

		public String getID()
		{
			return id;
		}

		public String getMessage()
		{
			return message;
		}

		public boolean isError()
		{
			// The pattern allows only E, W or S, so both S and E count as errors.
			return severity != 'W';
		}

		public boolean isWarning()
		{
			return severity == 'W';
		}

		public String toString()
		{
			return file + "(" + line + "): " + id + " " + message;	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
