/*
 * Sort direction names, matching the SQL keywords ASC and DESC.
 */
package com.welbenex.pgm.sort;

public enum  SQLOrder {
    ASC, DESC
}
