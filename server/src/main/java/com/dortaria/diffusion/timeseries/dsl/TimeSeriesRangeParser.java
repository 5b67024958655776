package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

/**
 * Parses time series subscription range expressions, such as "last 10s limit 5".
 */
public interface TimeSeriesRangeParser {

    /**
     * A parsed range.
     */
    interface Range {
        /**
         * @return the most events in the range; Long.MAX_VALUE if unlimited
         */
        long getLimit();

        /**
         * @return the duration of the range in milliseconds; Long.MAX_VALUE if unbounded
         */
        long getDuration();

        /**
         * @return the range as query parameters
         */
        RangeQueryParameters asRangeQueryParameters();
    }

    /**
     * @param input the expression
     * @return the range
     * @throws IllegalArgumentException if the expression is invalid
     */
    Range parse(String input);
}
