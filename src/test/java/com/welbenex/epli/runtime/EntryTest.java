package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EntryTest {

    public static class Target {
        public String show(Object value, String label) {
            return label + "=" + value;
        }

        public String twice(String value) {
            return value + value;
        }
    }

    /** Any object and a null fit parameters declared Object and String; a number for a String raises NAME. */
    @Test
    void argumentsMatchTheDeclaredParameterTypes() throws Throwable {
        // The method is found by name on the target object.
        Entry entry = new Entry(new Target(), "show");
        assertEquals("n=7", entry.invoke(7, "n"));
        // null fits both the Object and the String parameter.
        assertEquals("null=null", entry.invoke(null, null));
        Entry twice = new Entry(new Target(), "twice");
        // An Integer does not fit the String parameter of twice. It raises the condition NAME.
        assertEquals(Condition.CONDITION.NAME, assertThrows(Condition.class, () -> twice.invoke(8)).getCondition());
    }
}
