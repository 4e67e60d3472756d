/*
 * Checks ORD against a replaced collating sequence, the position TEST-NUMVAL reports, hours taken
 * from a timestamp, and a locale built from a language code alone.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Intrinsic functions: ORD, TEST-NUMVAL, date-time extraction and locales. */
class IntrinsicTest {
    @Test
    void ordIsThePositionInTheCollatingSequence() {
        // The collating sequence is a shared static, so the finally block restores it for other
        // tests.
        String saved = XOpenInternational.collatingSequence;
        XOpenInternational.collatingSequence = "ZYXA";
        try {
            // "A" is the fourth character of "ZYXA", so ORD gives 4.
            assertEquals(4, Intrinsic.ord(new Variable("A")).toInt());
            assertEquals("A", Intrinsic.character(Intrinsic.ord(new Variable("A"))).toString());
        } finally {
            XOpenInternational.collatingSequence = saved;
        }
    }

    @Test
    void testNumvalGivesThePositionOfTheBadCharacter() {
        // The X is the third character of "12X4".
        assertEquals(3, Intrinsic.test_numval(new Variable("12X4")).toInt());
    }

    @Test
    void hoursOfAnAfternoonTimestampAndALanguageOnlyLocale() {
        assertEquals(15, Intrinsic.extract_date_time(new Variable("2024-03-03 15:30:00"), Intrinsic.HOURS).toInt());
        assertEquals(new Locale("fr", ""), Intrinsic.getLocale("FR"));
    }
}
