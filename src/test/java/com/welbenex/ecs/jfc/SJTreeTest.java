/*
 * Checks that removeNode on a new SJTree, given id 7, returns null.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SJTreeTest {
    @Test
    void removingAnUnknownIdRemovesNothing() {
        assertNull(new SJTree().removeNode(7));
    }
}
