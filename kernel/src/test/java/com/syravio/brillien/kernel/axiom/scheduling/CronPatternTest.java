/*
 * Checks CronPattern.match against instants built in the system default zone, which is the zone
 * Calendar.getInstance uses inside match, so each field is compared with the wall-clock values
 * passed to at. The cases cover wildcards, exact values, lists, ranges, steps and the numbering of
 * the day of the week.
 */
package com.syravio.brillien.kernel.axiom.scheduling;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CronPatternTest {

    /** Friday 15 March 2024, 10:30 local time. */
    private static final long FRIDAY_1030 = at(2024, 3, 15, 10, 30);

    private static long at(int year, int month, int day, int hour, int minute) {
        // The seconds are set to 20, so every case also shows that only the minute holding the
        // instant counts.
        return LocalDateTime.of(year, month, day, hour, minute, 20).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static boolean matches(String pattern, long millis) throws Exception {
        return new CronPattern(pattern).match(millis);
    }

    @Test
    void wildcardMatchesEveryMinute() throws Exception {
        assertTrue(matches("* * * * *", FRIDAY_1030));
        assertTrue(matches("* * * * *", at(2023, 12, 31, 23, 59)));
    }

    @Test
    void exactValuesMatchOnlyThatTime() throws Exception {
        assertTrue(matches("30 10 15 3 *", FRIDAY_1030));
        assertFalse(matches("31 10 15 3 *", FRIDAY_1030));
        assertFalse(matches("30 11 15 3 *", FRIDAY_1030));
        assertFalse(matches("30 10 16 3 *", FRIDAY_1030));
        assertFalse(matches("30 10 15 4 *", FRIDAY_1030));
    }

    @Test
    void listsRangesAndSteps() throws Exception {
        assertTrue(matches("0,15,30,45 * * * *", FRIDAY_1030));
        assertFalse(matches("0,15,30,45 * * * *", at(2024, 3, 15, 10, 31)));
        assertTrue(matches("* 9-17 * * *", FRIDAY_1030));
        assertFalse(matches("* 9-17 * * *", at(2024, 3, 15, 18, 0)));
        assertTrue(matches("*/15 * * * *", FRIDAY_1030));
        assertFalse(matches("*/20 * * * *", FRIDAY_1030));
        // "10-50/20" accepts minutes 10, 30 and 50.
        assertTrue(matches("10-50/20 * * * *", FRIDAY_1030));
        // A lone start with a step runs up to the field's maximum: "20/10" accepts 20, 30, 40 and
        // 50, while "40/10" accepts only 40 and 50.
        assertTrue(matches("20/10 * * * *", FRIDAY_1030));
        assertFalse(matches("40/10 * * * *", FRIDAY_1030));
        assertTrue(matches("0 0 1-10,15 1,3 *", at(2024, 3, 15, 0, 0)));
    }

    @Test
    void dayOfWeekCountsFromSundayAsZeroOrSeven() throws Exception {
        long sunday = at(2024, 3, 17, 10, 30);
        assertTrue(matches("* * * * 5", FRIDAY_1030));
        assertFalse(matches("* * * * 1-4", FRIDAY_1030));
        // Calendar gives Sunday as 1, which match shifts to 0; the "7" case below passes through
        // the second day-of-week check.
        assertTrue(matches("* * * * 0", sunday));
        assertTrue(matches("* * * * 7", sunday));
        assertFalse(matches("* * * * 1-5", sunday));
        // Day of month 15 matches but Monday does not, and both fields must match.
        assertFalse(matches("* * 15 * 1", FRIDAY_1030));
    }
}
