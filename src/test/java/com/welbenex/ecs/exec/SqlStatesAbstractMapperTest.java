/*
 * Checks two lookups in the SQL state tables: one by Oracle error code, and one by an exception's
 * text, where a ${0} marker at the end of the pattern takes the rest of that text.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Lookups and message substitution of the SQL state tables. */
class SqlStatesAbstractMapperTest {
    @Test
    void codeLookupPassesEntriesWithoutACode() {
        assertEquals("22008", new SqlStateOracle2DB2Mapper().getStateMap(1861).getTargetState());
    }

    @Test
    void markerAtTheEndOfTheTargetMessageIsSubstituted() {
        SqlStatesAbstractMapper mapper = new SqlStatesAbstractMapper() {
            @Override
            public void initialize() {
            }
        };
        // State 01403 and the text both match this entry, so ABC, which follows 'No data for key
        // ', fills ${0} in the source message.
        mapper.sqlStatesMap.add(new SqlStateMap(100, "02000", "Row not found: ${0}", 1403, "01403", "No data for key ${0}"));
        SqlStateMap ssm = mapper.getMessage(new SQLException("No data for key ABC", "01403"));
        assertEquals("Row not found: ABC", ssm.getSourceMessage());
    }
}
