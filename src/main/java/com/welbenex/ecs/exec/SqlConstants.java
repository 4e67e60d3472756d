package com.welbenex.ecs.exec;

import java.sql.Types;

/**
 * SQL type facts the cursor binding needs.
 */
public final class SqlConstants {
    private SqlConstants() {
    }

    /** True for the SQL types whose values are bound as text (character, date and time types). */
    public static boolean STOREDASSTRING(int sqlType) {
        // Any type not listed here, numeric and binary ones included, gives false.
        switch (sqlType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return true;
        default:
            return false;
        }
    }
}
