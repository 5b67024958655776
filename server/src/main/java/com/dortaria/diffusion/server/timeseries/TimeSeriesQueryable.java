package com.dortaria.diffusion.server.timeseries;

/**
 * TimeSeriesQueryable.
 */
public interface TimeSeriesQueryable {
}
