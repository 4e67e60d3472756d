package com.welbenex.pgm.sort.enums;

/**
 * Class to define SQL order
 */
public enum SqlOrder
{
    /**
     * Plain SQL keywords, so each name can be emitted directly in an ORDER BY.
     */
    ASC,
    DESC
}
