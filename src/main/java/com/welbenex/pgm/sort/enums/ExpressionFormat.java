package com.welbenex.pgm.sort.enums;

/**
 * Class to define format expressions
 */
public enum ExpressionFormat
{
    /**
     * Parsed from upper-cased user text by valueOf, so renaming a constant changes accepted input.
     */
    CH,
    AQ,
    BI,
    ZD,
    PD,
    Y2C,
    FI,
    SFF,
    UFF,
    SS,
    DD,
    TOTALPDZD
}
