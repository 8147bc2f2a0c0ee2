package com.syravio.brillien.kernel.axiom.scheduling;

import com.syravio.brillien.kernel.BrillienException;

import java.util.Calendar;

/**
 * A cron pattern of five fields separated by blanks: minute (0-59), hour (0-23), day of month
 * (1-31), month (1-12) and day of week (0-7, 0 and 7 both Sunday). A field is "*" or a
 * comma-separated list of values "n", ranges "n-m" and steps: "/s" after "*", "n-m" or "n" (n up
 * to the field's maximum) takes every s-th value. A time matches when every field matches its
 * value in the local time zone; day of month and day of week must both match.
 */
public class CronPattern {

    protected ValueMatcher minuteMatcher;
    protected ValueMatcher hourMatcher;
    protected ValueMatcher dayOfMonthMatcher;
    protected ValueMatcher monthMatcher;
    protected ValueMatcher dayOfWeekMatcher;

    public CronPattern(String pattern) throws BrillienException {
        String[] fields = pattern.trim().split("\\s+");
        if (fields.length != 5)
            throw new BrillienException("A cron pattern has 5 fields: " + pattern);
        minuteMatcher = buildMatcher(fields[0], 0, 59);
        hourMatcher = buildMatcher(fields[1], 0, 23);
        dayOfMonthMatcher = buildMatcher(fields[2], 1, 31);
        monthMatcher = buildMatcher(fields[3], 1, 12);
        dayOfWeekMatcher = buildMatcher(fields[4], 0, 7);
    }

    protected static ValueMatcher buildMatcher(String field, int min, int max) throws BrillienException {
        if (field.equals("*"))
            return new AlwaysTrueValueMatcher();
        final boolean[] accepted = new boolean[max + 1];
        try {
            for (String element : field.split(",")) {
                String range = element;
                int step = 1;
                int slash = element.indexOf('/');
                if (slash >= 0) {
                    range = element.substring(0, slash);
                    step = Integer.parseInt(element.substring(slash + 1));
                }
                int from = min;
                int to = max;
                if (!range.equals("*")) {
                    int dash = range.indexOf('-');
                    from = Integer.parseInt(dash >= 0 ? range.substring(0, dash) : range);
                    to = dash >= 0 ? Integer.parseInt(range.substring(dash + 1)) : slash >= 0 ? max : from;
                }
                if (from < min || to > max || from > to || step < 1)
                    throw new BrillienException("Invalid cron field: " + field);
                for (int v = from; v <= to; v += step)
                    accepted[v] = true;
            }
        } catch (NumberFormatException e) {
            throw new BrillienException("Invalid cron field: " + field, e);
        }
        return new ValueMatcher() {
            @Override
            public boolean match(int value) {
                return value >= 0 && value < accepted.length && accepted[value];
            }
        };
    }

    /**
     * True when the minute that holds the given time matches the pattern.
     */
    public boolean match(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
        return minuteMatcher.match(c.get(Calendar.MINUTE))
                && hourMatcher.match(c.get(Calendar.HOUR_OF_DAY))
                && dayOfMonthMatcher.match(c.get(Calendar.DAY_OF_MONTH))
                && monthMatcher.match(c.get(Calendar.MONTH) + 1)
                && (dayOfWeekMatcher.match(dayOfWeek) || (dayOfWeek == 0 && dayOfWeekMatcher.match(7)));
    }
}
