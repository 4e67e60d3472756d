package com.welbenex.pgm.sort.enums;

/**
 * Class to define conditional operators
 */
public enum ConditionOperators
{
    /**
     * Appended verbatim between include conditions through toString, so constant names must stay
     * valid SQL keywords.
     */
    OR,
    AND
}
