package com.welbenex.api.dto;

/**
 * Units of the relative time filters ("<n>m", "<n>h", "<n>d"): minutes, hours, days.
 */
public enum ChronoUnits {
    /**
     * Enum.valueOf is case-sensitive, so a suffix such as "m" must be upper-cased before lookup.
     */
    M,
    H,
    D
}
