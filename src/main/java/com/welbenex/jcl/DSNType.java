/*
 * Lists dataset type keywords and parses them case-insensitively, mapping PDS to LIBRARY and
 * returning null for null or unknown text.
 */
package com.welbenex.jcl;

public enum DSNType {
    LIBRARY, HFS, PDS, PIPE, EXTREQ, EXTPREF, LARGE, BASIC;
    
    public static DSNType fromString (String value) {
        if (value == null)
            return null;
        else if (value.equalsIgnoreCase("PDS"))
            return LIBRARY;
        
        try {
            return valueOf(value.toUpperCase());
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
