package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.concurrent.TimeUnit;

/**
 * Parses and formats durations.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Parses a duration: a whole number, optionally followed by a unit: {@code ms}, {@code s},
     * {@code m}, {@code h} or {@code d}. With no unit it is in milliseconds.
     *
     * @param value the duration, for example "10m"
     * @return the amount and its unit
     * @throws IllegalArgumentException if the value is not a valid duration
     */
    public static Pair<Long, TimeUnit> parseTime(String value) {
        if (value == null) {
            throw new IllegalArgumentException("No duration");
        }
        final String s = value.trim().toLowerCase();
        int end = s.length();
        while (end > 0 && !Character.isDigit(s.charAt(end - 1))) {
            end--;
        }
        final TimeUnit unit;
        switch (s.substring(end).trim()) {
        case "":
        case "ms":
            unit = TimeUnit.MILLISECONDS;
            break;
        case "s":
            unit = TimeUnit.SECONDS;
            break;
        case "m":
            unit = TimeUnit.MINUTES;
            break;
        case "h":
            unit = TimeUnit.HOURS;
            break;
        case "d":
            unit = TimeUnit.DAYS;
            break;
        default:
            throw new IllegalArgumentException("Invalid duration unit in '" + value + "'");
        }
        try {
            return Pair.of(Long.parseLong(s.substring(0, end).trim()), unit);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid duration '" + value + "'", e);
        }
    }

    /**
     * Parses a duration as {@link #parseTime} does and converts it to milliseconds.
     *
     * @param value the duration
     * @return the duration in milliseconds
     * @throws IllegalArgumentException if the value is not a valid duration
     */
    static long parseMillis(String value) {
        final Pair<Long, TimeUnit> time = parseTime(value);
        return time.getSecond().toMillis(time.getFirst());
    }

    /**
     * Formats a duration for people to read, for example "1d 2h 30m 5s" or "250ms".
     *
     * @param millis the duration in milliseconds
     * @return the text
     */
    public static String millisecondsToTimeString(long millis) {
        if (millis < 1000) {
            return millis + "ms";
        }
        final StringBuilder sb = new StringBuilder();
        long rest = millis / 1000;
        final long days = rest / 86400;
        rest %= 86400;
        final long hours = rest / 3600;
        rest %= 3600;
        final long minutes = rest / 60;
        final long seconds = rest % 60;
        append(sb, days, "d");
        append(sb, hours, "h");
        append(sb, minutes, "m");
        append(sb, seconds, "s");
        return sb.toString();
    }

    private static void append(StringBuilder sb, long amount, String unit) {
        if (amount != 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(amount).append(unit);
        }
    }
}
