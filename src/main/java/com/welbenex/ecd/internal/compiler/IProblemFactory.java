package com.welbenex.ecd.internal.compiler;

/**
 * Turns the compiler's diagnostic lines into problems.
 */
public interface IProblemFactory
{
	/** The problems of the lines that are diagnostics; the other lines are left out. */
	IProblem[] createProblemArray(String[] problemStrings);
}
