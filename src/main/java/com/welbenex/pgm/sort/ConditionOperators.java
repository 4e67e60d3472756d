package com.welbenex.pgm.sort;

/**
 * Operators joining INCLUDE/OMIT conditions (older sort generation). The names are written as SQL
 * keywords into WHERE clauses.
 */
public enum ConditionOperators {
    /**
     * On input, '|' and '!' also give OR, and '&' gives AND.
     */
    OR,
    AND
}
