/*
 * Enumerates file organizations: sequential, indexed and relative, plus UNKNOWN.
 */
package com.welbenex.ecs.isamsql;

enum FILETYPE {
    UNKNOWN,
    SEQUENTIAL,
    INDEXED,
    RELATIVE
}
