package com.dortaria.diffusion.server.timeseries;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

/**
 * Something that answers range queries over time series events.
 */
@FunctionalInterface
public interface TimeSeriesQueryable {

    /**
     * @param parameters the query
     * @return the result
     */
    RangeQueryResult query(RangeQueryParameters parameters);
}
