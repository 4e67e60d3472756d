/*
 * Gives the absolute value of a boxed integer.
 */
package com.welbenex.epli.runtime;

public class Builtin
{
	public static Integer ABS(Integer value)
	{
		// Unboxes, then reboxes; Integer.MIN_VALUE comes back unchanged and negative.
		return Math.abs(value.intValue());
	}
}
