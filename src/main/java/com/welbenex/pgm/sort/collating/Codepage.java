package com.welbenex.pgm.sort.collating;

/**
 * Enumeration of supported codepages for EBCDIC sorting.
 */
public enum Codepage {
    CODEPAGE_037, CODEPAGE_277, ASCII;

    /**
     * Parses a string value into a Codepage enum.
     *
     * @param codepage the codepage string
     * @return the corresponding Codepage enum value
     */
    public static Codepage parseCodepage(String codepage) {
        // A null codepage falls back to CODEPAGE_037, the same result as any unrecognised value.
        if (codepage == null) {
            return CODEPAGE_037;
        }
        // Matching is exact and case-sensitive, so "ASCII" or "037" both land on the default.
        switch (codepage) {
            case "277":
                return CODEPAGE_277;
            case "ascii":
                return ASCII;
            default:
                return CODEPAGE_037;
        }
    }
}
