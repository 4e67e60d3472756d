/*
 * Picks one of two codepages from a string: "277" selects CODEPAGE_277, and anything else, null
 * included, selects CODEPAGE_037.
 */
package com.welbenex.pgm.sort.collating;

/**
 * Basic codepage support
 */
public enum Codepage {
	CODEPAGE_037, CODEPAGE_277;

	public static Codepage parseCodepage(String codepage) {
		if (codepage == null)
			return CODEPAGE_037;
		switch (codepage) {
			case "277":
				return CODEPAGE_277;
			default:
				return CODEPAGE_037;
		}
	}

}
