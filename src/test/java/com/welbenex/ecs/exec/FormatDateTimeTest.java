package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** Parsing and formatting of dates by FormatDateTime patterns. */
class FormatDateTimeTest {
    private static int field(java.util.Date d, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(field);
    }

    @Test
    void weekdayNamesAndBinaryFieldsAreParsed() {
        assertEquals(Calendar.SUNDAY, field(FormatDateTime.format("$w", "SUNDAY"), Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.MONDAY, field(FormatDateTime.format("*w", "MON"), Calendar.DAY_OF_WEEK));
        assertEquals(5, field(FormatDateTime.format("`d", "\u0005\u0007"), Calendar.DAY_OF_MONTH));
    }

    @Test
    void weekdayAbbreviationFullYearAndSpelledYearAreFormatted() {
        GregorianCalendar sunday = new GregorianCalendar(2024, Calendar.MARCH, 3);
        assertEquals("Sun", FormatDateTime.format("DY", sunday));
        assertEquals("2024", FormatDateTime.format("RRRR", sunday));
        assertEquals("two thousand, twenty-four", FormatDateTime.format("YEAR", sunday));
    }
}
