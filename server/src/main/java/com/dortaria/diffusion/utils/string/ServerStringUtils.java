package com.dortaria.diffusion.utils.string;

import com.dortaria.diffusion.utils.TimeUtils;

/**
 * String helpers for server reports.
 */
public final class ServerStringUtils {

    private ServerStringUtils() {
    }

    /**
     * @param millis a duration in milliseconds
     * @return the duration for people to read, for example "2d 3h 4m 5s"
     */
    public static String formatDuration(long millis) {
        return TimeUtils.millisecondsToTimeString(millis);
    }
}
