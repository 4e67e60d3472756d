/*
 * Converts dates with CEEDAYS and compares the Lilian day numbers with ChronoUnit.DAYS counted
 * from 14 October 1582, so that 15 October 1582 counts as day 1.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** CEEDAYS: a date to its Lilian day number (15 October 1582 is day 1). */
class CEEDAYSTest {
    private static long lilian(String date, String format) {
        parameterList param = new parameterList();
        Variable days = new Variable(10);
        param.add(new Variable(date), false);
        param.add(new Variable(format), false);
        param.add(days, false);
        param.add(new Variable(12), false);
        // Every conversion must return 0, and the day number is then read back from the third
        // argument.
        assertEquals(0, ((Integer) new CEEDAYS().callGiving(param)).intValue());
        return Long.parseLong(days.toString().trim());
    }

    @Test
    void fourDigitYearIsKeptAndTwoDigitYearFarAheadIsTheLastCentury() {
        // The year is 30 years ahead. Written with four digits in YYYYMMDD it stays as written,
        // but its last two digits in MMDDYY are read as the year 100 earlier, far - 100.
        int far = LocalDate.now().getYear() + 30;
        assertEquals(ChronoUnit.DAYS.between(LocalDate.of(1582, 10, 14), LocalDate.of(far, 1, 15)),
                lilian(far + "0115", "YYYYMMDD"));
        assertEquals(ChronoUnit.DAYS.between(LocalDate.of(1582, 10, 14), LocalDate.of(far - 100, 1, 15)),
                lilian(String.format("0115%02d", far % 100), "MMDDYY"));
    }
}
