package com.welbenex.ecd.internal.compiler;

/**
 * One diagnostic of the COBOL compiler: "source(line): ECnnnnX message", X being S (severe),
 * E (error) or W (warning).
 */
public interface IProblem
{
	/** The 1-based line in that file, 0 when the compiler gives none. */
	int getSourceLineNumber();

	/** The compiler's message id, e.g. "EC1001E". */
	String getID();

	/**
	 * The text after the id, trimmed.
	 */
	String getMessage();

	/** True for the severities S and E. */
	boolean isError();

	/**
	 * True for severity W.
	 */
	boolean isWarning();
}
