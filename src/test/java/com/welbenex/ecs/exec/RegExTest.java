/*
 * Checks the runtime's LIKE matcher where % and _ meet, with an escape character passed as the
 * fourth argument, and where % must try later copies of the character that follows it.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** SQL LIKE matching of the built-in matcher. */
class RegExTest {

    @Test
    void percentBeforeUnderscorePercentOrEscapeAndTrailingPercent() {
        assertTrue(RegEx.like("abc", "%_c", null, null));
        assertTrue(RegEx.like("ab", "%_", null, null));
        // The pattern %__ needs at least two characters, so the one-character "a" fails.
        assertFalse(RegEx.like("a", "%__", null, null));
        assertTrue(RegEx.like("abc", "a%%c", null, null));
        assertTrue(RegEx.like("a%c", "a%!%c", null, "!"));
        assertTrue(RegEx.like("x%", "x!%", null, "!"));
        assertTrue(RegEx.like("", "%", null, null));
        assertTrue(RegEx.like("abc", "abc%", null, null));
    }

    @Test
    void percentTriesEachLaterCopyOfTheNextCharacter() {
        assertTrue(RegEx.like("abxb", "a%b", null, null));
        assertTrue(RegEx.like("banana", "%an_", null, null));
        assertFalse(RegEx.like("abxc", "a%b", null, null));
    }
}
