/*
 * Hands an entry field an array of line variables and checks what each slot holds afterwards.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welbenex.ecs.exec.Variable;

import org.junit.jupiter.api.Test;

class LEntryFieldTest {
    @Test
    void valuesBeyondTheLastLineComeBackBlank() {
        // Slot 0 is null, slots 1 and 2 hold A and B, and slot 3, which is never set, must read
        // back blank.
        Variable[] values = {null, new Variable(5), new Variable(5), new Variable(5)};
        values[1].setString("A");
        values[2].setString("B");
        LEntryField field = new LEntryField();
        field.setValue(values);
        assertNull(field.getValue());
        assertEquals("A", values[1].toString().trim());
        assertEquals("B", values[2].toString().trim());
        assertEquals("", values[3].toString().trim());
    }
}
