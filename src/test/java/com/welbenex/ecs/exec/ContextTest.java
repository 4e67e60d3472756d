/*
 * Stores one value in a fresh Context's working table and one in its linkage table, each under a
 * name and an index, and reads them back.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The indexed working and linkage data tables of a context. */
class ContextTest {
    @Test
    void indexedDataIsStoredAndReadOnAFreshContext() {
        Context context = new Context();
        context.setWrkData("A", "1", 2);
        context.setLnkData("B", "2", 1);

        assertEquals("1", context.getWrkData("A", 2));
        assertEquals("2", context.getLnkData("B", 1));
        // Another index under the same name reads null, and asking for index 5, where nothing was
        // stored, gives an empty collection.
        assertNull(context.getWrkData("A", 0));
        assertEquals(0, context.getWrkData(5).size());
    }
}
